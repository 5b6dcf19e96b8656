/*
 * Plain mutable record for one row of the apps table: the database helper fills it from a cursor,
 * through setters or the all-fields constructor, and reads it through the getters when inserting
 * or updating.
 */
package info.selmevia.force.rotation;

public class AppRecord {

	/**
	 * Row key from the idpk column; insertApp ignores it, while deleteApp, updateApp and
	 * getAppById go by it.
	 */
	int id;

	String packageName;

	/**
	 * Stored in INTEGER columns; being primitives, they always give inserted rows a value, which
	 * the helper's Long.parseLong reads depend on.
	 */
	long orientationNum;
	long enableNum;

	String tag1;
	String tag2;
	String tag3;

	String xml;

	/**
	 * Timestamps kept as text; the helper writes them as yyyy-MM-dd HH:mm:ss.
	 */
	String createDate;
	String modifyDate;

	public String getCreateDate() {
		return createDate;
	}

	public long getEnableNum() {
		return enableNum;
	}

	public int getId() {
		return id;
	}


	public String getModifyDate() {
		return modifyDate;
	}

	public long getOrientationNum() {
		return orientationNum;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getTag1() {
		return tag1;
	}

	public String getTag2() {
		return tag2;
	}

	public String getTag3() {
		return tag3;
	}

	public String getXml() {
		return xml;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void setEnableNum(long enableNum) {
		this.enableNum = enableNum;
	}

	public void setId(int id) {
		this.id = id;
	}

	
	public void setModifyDate(String modifyDate) {
		this.modifyDate = modifyDate;
	}

	public void setOrientationNum(long orientationNum) {
		this.orientationNum = orientationNum;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setTag1(String tag1) {
		this.tag1 = tag1;
	}

	public void setTag2(String tag2) {
		this.tag2 = tag2;
	}

	public void setTag3(String tag3) {
		this.tag3 = tag3;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	/**
	 * Leaves every field at its default: zero numbers and null strings.
	 */
	public AppRecord() {

	}

	/**
	 * Used by the single-row lookups; each argument goes straight into the field of the same name.
	 */
	public AppRecord(int id, String packageName, long orientationNum, long enableNum, String tag1, String tag2, String tag3, String xml,
					 String createDate, String modifyDate) {
		this.id = id;
		this.packageName = packageName;
		this.orientationNum = orientationNum;
		this.enableNum = enableNum;
		this.tag1 = tag1;
		this.tag2 = tag2;
		this.tag3 = tag3;
		this.xml = xml;
		this.createDate = createDate;
		this.modifyDate = modifyDate;
	}



}
