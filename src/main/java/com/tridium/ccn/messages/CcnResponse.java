/*
 * Base for received CCN messages. toDebugString returns an empty string because nothing is
 * appended to the buffer.
 */
package com.tridium.ccn.messages;

import com.tridium.basicdriver.message.ReceivedMessage;

public abstract class CcnResponse extends ReceivedMessage implements CcnMessageConst
{
	public String toDebugString()
	{
		StringBuffer sb = new StringBuffer();

		return sb.toString();
	}
}
