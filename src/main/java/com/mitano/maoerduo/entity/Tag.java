/*
 * Pairs a tag word with a count, as a plain mutable value.
 */
package com.mitano.maoerduo.entity;

public class Tag {
	private String word;
	private int count;

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
