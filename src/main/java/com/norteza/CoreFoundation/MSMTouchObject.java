package com.norteza.CoreFoundation;

/**
 * One touch, archived as MSMTouchObject: its position ("_x", "_y", floats in the server's screen
 * pixels) and its phase ("_phase", sent as an ordinal, so the constant order is part of the wire
 * format).
 */
public class MSMTouchObject extends NSBaseClass {

	private final float m_x;
	private final float m_y;
	private final MSMTouchesPhase m_phase;

	public MSMTouchObject(float x, float y, MSMTouchesPhase phase)
	{
		m_x = x;
		m_y = y;
		m_phase = phase;
	}

	@Override
	void encodeWithCoder(CKeyedArchiver coder)
	{
		coder.encodeFloat(m_x, "_x");
		coder.encodeFloat(m_y, "_y");
		coder.encodeInt64(m_phase.ordinal(), "_phase");
	}

	@Override
	CFDictionary createClassDescription()
	{
		final CFDictionary classDict = new CFDictionary();

		final CFArray pClasses = new CFArray();

		pClasses.push(new CFStringBaseT(getClassName()));
		pClasses.push(CKeyedArchiver.oNSObject);

		classDict.insert(CKeyedArchiver.oClassname,new CFStringBaseT(getClassName()));
		classDict.insert(CKeyedArchiver.oClasses, pClasses);

		return classDict;
	}

	@Override
	String className()
	{
		return "MSMTouchObject";
	}

	String getClassName()
	{
		return "MSMTouchObject";
	}

	@Override
	public String toString()
	{
		return "(" + m_x + ", " + m_y + ") " + m_phase;
	}

	public enum MSMTouchesPhase
	{
		MSMTouchPhaseBegan,
		MSMTouchPhaseMoved,
		MSMTouchPhaseStationary,
		MSMTouchPhaseEnded,
		MSMTouchPhaseCancelled
	}
}
