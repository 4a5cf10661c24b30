/*
 * Declares a callback with two methods, each receiving a string result together with the Type
 * value naming the request it answers.
 */
package com.lorbera.icr;

public interface HttpResultCallback {
	
	/*
	 * Defines the type of custom request.
	 */
	public enum Type {		
		PACKAGE_REQUEST,
		REGISTER_REQUEST,
		LOGIN_REQUEST, 
		UPLOAD_CHECK_REQUEST,
		UPLOAD_REQUEST,
		LIST_REQUEST,
		DOWNLOAD_REQUEST,
		MAL_DB_UPDATE_REQUEST
	}
	
	void onGetResult(String result, Type resultType);	
	void onPostResult(String result, Type resultType);
}
