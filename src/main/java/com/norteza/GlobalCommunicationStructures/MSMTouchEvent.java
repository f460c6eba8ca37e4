/*
 * Bundles one touch or drag event for passing between modules: its type, optional subtype, touch
 * phase and two sets of touches, all public and set once by the constructor.
 */
package com.norteza.GlobalCommunicationStructures;

import com.norteza.CoreFoundation.CNSSet;
import com.norteza.CoreFoundation.MSMTouchObject;

public class MSMTouchEvent
{
	public MSMEventType _type;
	public MSMEventSubtype _subtype;
	public MSMTouchObject.MSMTouchesPhase _touchPhase;
	public CNSSet _allTouches;
	public CNSSet _touchesDuringEvent;

	public MSMTouchEvent(MSMEventType type, MSMEventSubtype subtype, MSMTouchObject.MSMTouchesPhase touchPhase, CNSSet allTouches, CNSSet touchesDuringEvent)
	{
		_type = type;
		_subtype = subtype;
		_touchPhase = touchPhase;
		_allTouches = allTouches;
		_touchesDuringEvent = touchesDuringEvent;
	}

	/**
	 * Joins every field into one line for logging; null fields print as "null".
	 */
	public String toString(){
		return "type = "+_type+" subtype = "+_subtype+" touchPhase = "+_touchPhase+" allTouche = "+ _allTouches + " touchesDuringEvent = " + _touchesDuringEvent;	
	}
	
	public enum MSMEventType {
		touch, drag
	}
	
	public enum MSMEventSubtype {none, shake, right_click}	
}
