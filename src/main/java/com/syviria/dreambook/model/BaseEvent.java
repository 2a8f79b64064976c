/*
 * Models an event as a type plus a map of named groups. Callers fill the map with pushGroup, mark
 * one key with setFirstGroupID, and later fetch that group through getInstanceGroup. print logs
 * the event and then each group in turn.
 */
package com.syviria.dreambook.model;

import android.text.TextUtils;
import android.util.Log;

import com.syviria.dreambook.constant.MXRConstant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BaseEvent {
	protected String					mID							= null;			
	protected MXRConstant.EVENT_TYPE			mEventType					= MXRConstant.EVENT_TYPE.DE_EVENT_TRACKED;
	/**
	 * Created empty in the constructor. getGroups returns this same map, so changes callers make
	 * to it affect the event directly.
	 */
	protected HashMap<String, Group>			mGroups						= null;											
	protected String							mEventKeyID					= null;											
	protected String							mFirstGroupID				= null;

	protected MXRConstant.ACTION_TYPE			mFirstActionType				= MXRConstant.ACTION_TYPE.DE_ACTION_3D_BUTTON;					

	public BaseEvent() {
		mGroups = new HashMap<String, Group>();
	}

	public String getEventKeyID() {
		return mEventKeyID;
	}

	public MXRConstant.EVENT_TYPE getEventType() {
		return mEventType;
	}

	public MXRConstant.ACTION_TYPE getFirstActionType() {
		return mFirstActionType;
	}

	public HashMap<String, Group> getGroups() {
		return mGroups;
	}

	public String getID() {
		return mID;
	}

	/**
	 * Returns null when no first group ID is set, when the ID is empty, or when no group is stored
	 * under it.
	 */
	public Group getInstanceGroup() {
		Group group = null;
		if (mGroups != null && !TextUtils.isEmpty(mFirstGroupID)) {
			group = mGroups.get(mFirstGroupID);
		}
		return group;
	}

	public void print() {
		Log.v("DreamBook", "mID:" + mID + "|mEventType:" + mEventType + "|mEventKeyID:" + mEventKeyID+"|mFirstActionType:"+mFirstActionType);
		// Entries are logged in HashMap iteration order, which is not insertion order.
		if(mGroups!=null && mGroups.size()>0){
			Set<Map.Entry<String, Group>> set = mGroups.entrySet();
			Iterator iter = set.iterator();
			if(iter != null){
				Log.v("DreamBook", "++++++++++++++");
				while(iter.hasNext()){
					Map.Entry entry = (Map.Entry) iter.next();
					if(entry != null){
						Log.v("DreamBook", "key:"+(String)entry.getKey());
						if(entry.getValue() instanceof Group){
							Group group = (Group)entry.getValue();
							group.print();
						}
					  }
				}
			}
		}
	}

	/**
	 * A repeated key replaces the group already stored under it.
	 */
	public void pushGroup(String key, Group group) {
		if (mGroups != null) {
			mGroups.put(key, group);
		}
	}

	public void setEventKeyID() {

	}

	/**
	 * Only the five exact enum names below are accepted. An empty or unknown key returns early and
	 * keeps the current type, which defaults to DE_EVENT_TRACKED.
	 */
	public void setEventType(String key) {
		if (TextUtils.isEmpty(key)) {
			return;
		}
		MXRConstant.EVENT_TYPE value;
		if ("DE_EVENT_TRACKED".equals(key)) {
			value = MXRConstant.EVENT_TYPE.DE_EVENT_TRACKED;
		} else if ("DE_EVENT_TOUCH_BUTTON".equals(key)) {
			value = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_BUTTON;
		} else if ("DE_EVENT_TOUCH_ZONE_BUTTON".equals(key)) {
			value = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_ZONE_BUTTON;
		} else if ("DE_EVENT_TOUCH_MODEL".equals(key)) {
			value = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_MODEL;
		}else if("DE_EVENT_TOUCH_360_SCENE".equals(key)){
			value = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_360_SCENE;
		}else {
			return;
		}
		mEventType = value;
	}

	public void setFirstActionType(MXRConstant.ACTION_TYPE key) {
		mFirstActionType = key;
	}

	public void setFirstGroupID(String firstGroupID) {
		mFirstGroupID = firstGroupID;
	}

	public void setID(String id) {
		mID = id;
	}

}
