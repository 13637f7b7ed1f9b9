/*
 * Holds one timed section's name, start and end locations, times, duration and nesting depth, and
 * writes itself as one CSV-style row.
 */
package test;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TestVo {

	private long starttime = 0;// 开始时间
	private long exetime = 0;// 执行时间
	private long endtime = 0;// 结束时间
	private String classpath = "";
	private String cnname = "";// 别名
	private String endclasspath = "";// 结束位置
	private int leveln;
	/**
	 * Source of indentation, cut at two spaces per nesting level; deep nesting needs enough
	 * characters here.
	 */
	private static final String INDENT = "                                                                       ";

	public String getEndclasspath() {
		return endclasspath;
	}

	public void setEndclasspath(String endclasspath) {
		this.endclasspath = endclasspath;
	}

	public long getEndtime() {
		return endtime;
	}

	public void setEndtime(long endtime) {
		this.endtime = endtime;
	}

	public TestVo(long starttime, String cnname, String classpath) {
		this.starttime = starttime;
		this.cnname = cnname;
		this.classpath = classpath;
	}

	/**
	 * Leaves starttime at 0, so unless set later the start column shows the epoch.
	 */
	public TestVo(String cnname, String classpath) {
		this.cnname = cnname;
		this.classpath = classpath;
	}

	public long getStarttime() {
		return starttime;
	}

	public void setStarttime(long starttime) {
		this.starttime = starttime;
	}

	public String getClasspath() {
		return classpath;
	}

	public void setClasspath(String classpath) {
		this.classpath = classpath;
	}

	public String getCnname() {
		return cnname;
	}

	public void setCnname(String cnname) {
		this.cnname = cnname;
	}

	public long getExetime() {
		return exetime;
	}

	public void setExetime(long exetime) {
		this.exetime = exetime;
	}

	public void addString(StringBuilder builder) {
		SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		// Quotes the name, both times and the duration but not the two locations. The name is
		// indented by depth, so depth 2 gives four leading spaces. A section that was never ended
		// shows endtime 0 and duration 0.
		builder.append("\"").append(INDENT.substring(0, leveln * 2)).append(cnname).append("\",").append(classpath)
				.append(",\"").append(dateTimeFormatter.format(new Date(starttime))).append("\",").append(endclasspath)
				.append(",\"").append(dateTimeFormatter.format(new Date(endtime))).append("\",\"").append(exetime)
				.append("\"");
	}

	public int getLeveln() {
		return leveln;
	}

	/**
	 * TestList sets this to the number of sections open when this one started, minus one.
	 */
	public void setLeveln(int leveln) {
		this.leveln = leveln;
	}
}
