/*
 * A security question type with an id and its text; equality and hashing use both fields, so
 * instances work in list lookups and as map keys.
 */
package com.priridor.shome.entity;

/**
 * 密保问题类型
 */
public class QuestionType {

	private int id;

	private String name;//问题内容

	public QuestionType(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Two question types are equal when both id and name are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof QuestionType)) {
			return false;
		}
		QuestionType other = (QuestionType) obj;
		// Two null names count as equal, so two types with the same id and no name match.
		return id == other.id
				&& (name == null ? other.name == null : name.equals(other.name));
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal types always have the same hash; a null
		// name adds 0.
		return 31 * id + (name == null ? 0 : name.hashCode());
	}
}
