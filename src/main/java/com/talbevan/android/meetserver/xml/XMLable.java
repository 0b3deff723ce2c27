/*
 * Contract for objects that fill themselves from a DOM element.
 */
package com.talbevan.android.meetserver.xml;

import com.talbevan.android.meetserver.Creator;

import org.w3c.dom.Element;

public interface XMLable extends Creator {
	void fromXml(Element element);
}
