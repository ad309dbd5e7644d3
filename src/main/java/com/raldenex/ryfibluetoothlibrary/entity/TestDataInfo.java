/*
 * Holds one body measurement record as plain strings, with a getter and setter per field and a
 * toString that lists every field for logging. No value is parsed or checked here.
 * VerificationUtil.submitTestData reads the getters to build its upload body, sending watrer under
 * the key "water" and reading every field except bmi and ryfitIndex.
 */
package com.raldenex.ryfibluetoothlibrary.entity;

public class TestDataInfo {
	
	/**
	 * All fields start null, and toString prints the text "null" for any field that was never set.
	 */
	private String weight;
	private String time;
	private String bf;
	private String watrer;
	private String muscle;
	private String bone;
	private String bmr;
	private String sfat;
	private String infat;
	private String bodyage;
	private String bmi;
	private String ryfitIndex;
	
	
	@Override
	public String toString() {
		return "TestDataInfo [weight=" + weight + ", time=" + time + ", bf="
				+ bf + ", watrer=" + watrer + ", muscle=" + muscle + ", bone="
				+ bone + ", bmr=" + bmr + ", sfat=" + sfat + ", infat="
				+ infat + ", bodyage=" + bodyage + ", bmi=" + bmi
				+ ", ryfitIndex=" + ryfitIndex + "]";
	}
	
	
	public String getWeight() {
		return weight;
	}
	public void setWeight(String weight) {
		this.weight = weight;
	}
	
	/**
	 * submitTestData calls replace on this value, so it must be set before a record is uploaded;
	 * its spaces, dashes and colons are stripped there.
	 */
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getBf() {
		return bf;
	}
	public void setBf(String bf) {
		this.bf = bf;
	}
	public String getWatrer() {
		return watrer;
	}
	public void setWatrer(String watrer) {
		this.watrer = watrer;
	}
	public String getMuscle() {
		return muscle;
	}
	public void setMuscle(String muscle) {
		this.muscle = muscle;
	}
	public String getBone() {
		return bone;
	}
	public void setBone(String bone) {
		this.bone = bone;
	}
	
	public String getBmr() {
		return bmr;
	}
	public void setBmr(String bmr) {
		this.bmr = bmr;
	}
	public String getSfat() {
		return sfat;
	}
	public void setSfat(String sfat) {
		this.sfat = sfat;
	}
	public String getInfat() {
		return infat;
	}
	public void setInfat(String infat) {
		this.infat = infat;
	}
	public String getBodyage() {
		return bodyage;
	}
	public void setBodyage(String bodyage) {
		this.bodyage = bodyage;
	}
	
	public String getRyfitIndex() {
		return ryfitIndex;
	}
	public void setRyfitIndex(String ryfitIndex) {
		this.ryfitIndex = ryfitIndex;
	}
	public String getBmi() {
		return bmi;
	}
	public void setBmi(String bmi) {
		this.bmi = bmi;
	}
	

}
