/*
 * All four counts are final public fields, so readers take them directly and an instance never
 * changes after construction.
 */
package com.belrito.voipclient;

/**
 * Message counts of a message waiting indication; the constructor sets every field.
 */
public class MWIMessagesInfo {

	public final int newMessages;
	public final int oldMessages;
	public final int newUrgentMessages;
	public final int oldUrgentMessages;

	public MWIMessagesInfo(int newMessages, int oldMessages, int newUrgentMessages, int oldUrgentMessages) {
		this.newMessages = newMessages;
		this.oldMessages = oldMessages;
		this.newUrgentMessages = newUrgentMessages;
		this.oldUrgentMessages = oldUrgentMessages;
	}
}
