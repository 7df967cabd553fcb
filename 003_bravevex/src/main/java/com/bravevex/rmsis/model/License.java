/*
 * Holds a license key and a passcode in the license table.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "license")
public class License extends BaseEntityImpl {
	private String key;
	private String passcode;

	/**
	 * The key property is stored in the column named name, as a LOB read back as a String, so
	 * queries on the table must use that column name.
	 */
	@Lob
	@Column(name = "name", length = 65535)
	@Type(type = "org.hibernate.type.StringType")
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * The passcode column is limited to 50 characters.
	 */
	@Column(name = "passcode", length = 50)
	public String getPasscode() {
		return passcode;
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}
}
