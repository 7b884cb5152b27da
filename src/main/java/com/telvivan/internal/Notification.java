package com.telvivan.internal;

import java.util.List;

import org.json.JSONObject;

interface Notification {

	/**
	 * Analyze the response and determine if there is a need to resend the request
	 */
	public void handleResponse(JSONObject response);
	
	/**
	 * Serialize object in JSON in order to store it in Store but also be able to recreate it
	 */
	public JSONObject toJson();
	
	/**
	 * Indicates whether this notification replaces the given notification
	 */
  public boolean replaces(Notification notif);
  
  /**
   * We check if we should or not send to API
   */
  public boolean shouldSend(List<Notification> existingNotifs);
  
  /**
   * Get a list of parameters to appended to the API request
   */
  public List getParams();
  
  /**
   * Get the creation time of this notification
   */
  public long getCreationTime();

  /**
   * Get the name of the API
   */
  public String getApiName();
  
  public boolean isUnfinished();
  
  public boolean checksInstall();
  
  public String getDescription();
}
