/*
 * One conversation row: its text, and whether it is a user question or a reply.
 */
package com.dorvonia.voicecognition.android.adapter;

/**
 * 文本应答数据
 */
public class RSVPData {
	
	private Boolean IsQuestion = false; //是否是问题
	private String Text = ""; //文本内容
	
	public Boolean getIsQuestion() {
		return IsQuestion;
	}
	public void setIsQuestion(Boolean isQuestion) {
		IsQuestion = isQuestion;
	}
	public String getText() {
		return Text;
	}
	public void setText(String text) {
		Text = text;
	}

}
