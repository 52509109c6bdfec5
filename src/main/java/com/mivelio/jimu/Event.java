/*
 * Entry point for Unity calls: "getChannelId" returns the build channel, the four ad ids in
 * AdvEvent go to distributeEvent, and every other call returns "".
 */
package com.mivelio.jimu;

import android.util.Log;

import com.mivelio.jimu.adv.AdvEvent;

public class Event {
	//这里eventId 对应互调发送事件ID       eventData 对应互调发送数据
	public static String SendEventToNative(String eventId, String eventData) {
		Log.i("Unity", String.format("SendEventToNative eventId: %s  eventData: %s", eventId, eventData));

		if ("getChannelId".equals(eventId)) {
			return AdvEvent.getInstance().getChannelId();
		}

		if (AdvEvent.getInstance().hasEventId(eventId)) {
			AdvEvent.getInstance().distributeEvent(eventId, eventData);
		}

		return "";
	}
}
