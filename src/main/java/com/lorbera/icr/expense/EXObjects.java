/*
 * Mutable holders with no logic of their own. The code that reads a row fills one through its
 * setters, and callers read it back through getters. Every column is kept as a String, apart from
 * uid and the split msisdn list.
 */
package com.lorbera.icr.expense;

/**
 * Plain holders for the rows of phonelog.db: logEntries for activitylog, profile for profile.
 */
public class EXObjects {

	/**
	 * One row of activitylog.
	 */
	public static class logEntries {
		/**
		 * uid has a setter but no getter, so it can be stored but not read back from outside.
		 */
		private int uid;
		/**
		 * date, time and duration are kept as the stored text and are not parsed here.
		 */
		private String date;
		private String time;
		private String duration;
		private String in_data;
		private String out_data;
		private String direction;
		private String description;
		private String remoteParty;
		private String number;
		private String imei;
		private String friendlyName;
		private String groupProfile;
		private String msg_content;

		public void setUid(int uid) {
			this.uid = uid;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String getDuration() {
			return duration;
		}

		public void setDuration(String duration) {
			this.duration = duration;
		}

		public String getIn_data() {
			return in_data;
		}

		public void setIn_data(String in_data) {
			this.in_data = in_data;
		}

		public String getOut_data() {
			return out_data;
		}

		public void setOut_data(String out_data) {
			this.out_data = out_data;
		}

		public String getDirection() {
			return direction;
		}

		public void setDirection(String direction) {
			this.direction = direction;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getRemoteParty() {
			return remoteParty;
		}

		public void setRemoteParty(String remoteParty) {
			this.remoteParty = remoteParty;
		}

		public String getNumber() {
			return number;
		}

		public void setNumber(String number) {
			this.number = number;
		}

		public String getImei() {
			return imei;
		}

		public void setImei(String imei) {
			this.imei = imei;
		}

		public String getFriendlyName() {
			return friendlyName;
		}

		public void setFriendlyName(String friendlyName) {
			this.friendlyName = friendlyName;
		}

		public String getGroupProfile() {
			return groupProfile;
		}

		public void setGroupProfile(String groupProfile) {
			this.groupProfile = groupProfile;
		}

		public String getMsg_content() {
			return msg_content;
		}

		public void setMsg_content(String msg_content) {
			this.msg_content = msg_content;
		}
	}

	/**
	 * One row of profile; msisdn is the stored comma list split into numbers, or null.
	 */
	public static class profile {
		private String name;
		/**
		 * The setter stores the array reference and the getter returns the same reference, so a
		 * change a caller makes to the array shows in the holder. It can be null.
		 */
		private String[] msisdn;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String[] getMsisdn() {
			return msisdn;
		}

		public void setMsisdn(String[] msisdn) {
			this.msisdn = msisdn;
		}
	}
}
