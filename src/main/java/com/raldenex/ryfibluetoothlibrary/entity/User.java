/*
 * Plain holder for one scale user, every value kept as a string with a getter and setter each;
 * nothing is checked or converted, so null or non-numeric text passes through and callers parse
 * the numbers.
 */
package com.raldenex.ryfibluetoothlibrary.entity;

public class User {
	
	/**
	 * In the user list the tests check, this holds the frame's command byte in decimal, "181" for
	 * B5.
	 */
	private String cmdId;
	private String account;
	private String index;
	private String numericalOder;
	private String height;
	private String age;
	private String sex;
	
	public String getCmdId() {
		return cmdId;
	}
	public void setCmdId(String cmdId) {
		this.cmdId = cmdId;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getIndex() {
		return index;
	}
	public void setIndex(String index) {
		this.index = index;
	}
	public String getNumericalOder() {
		return numericalOder;
	}
	public void setNumericalOder(String numericalOder) {
		this.numericalOder = numericalOder;
	}
	public String getHeight() {
		return height;
	}
	public void setHeight(String height) {
		this.height = height;
	}
	public String getAge() {
		return age;
	}
	public void setAge(String age) {
		this.age = age;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}

}
