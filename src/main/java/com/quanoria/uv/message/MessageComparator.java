/*
 * Compares messages field by field for the equals methods of InvokeMessage, SharedObjectMessage
 * and its events, using AmfValueUtil.deepEquals for nested payloads.
 */
package com.quanoria.uv.message;

import com.quanoria.uv.amf.AmfValueUtil;

public final class MessageComparator
{
	public static boolean equalsInvoke(final InvokeMessage l, final InvokeMessage r)
    {
		// Any one differing field ends the check; l.methodName must be non-null, while target and
		// parameters go through deepEquals.
		if ((l.invokeId != r.invokeId)
		 || (!l.methodName.equals(r.methodName))
		 || (!AmfValueUtil.deepEquals(l.target, r.target))
		 || (!AmfValueUtil.deepEquals(l.parameters, r.parameters))) {
			return false;
        }

		return true;
    }

	public static boolean equalsSharedObject(final SharedObjectMessage l, final SharedObjectMessage r)
    {
		// Names match ignoring case, consistent with SharedObjectMessage.hashCode lowercasing the
		// name; the size check keeps the indexed loop in range for r.
		if ((!l.name.equalsIgnoreCase(r.name))
		 || (l.version != r.version)
		 || (l.persistent != r.persistent)
		 || (l.events.size() != r.events.size())) {
			return false;
        }

		for (int i = 0, n = l.events.size(); i < n; ++i) {
			if (!MessageComparator.equalsSharedObjectEvent(l.events.get(i), r.events.get(i))) {
				return false;
            }
        }

		return true;
    }

	public static boolean equalsSharedObjectEvent(final SharedObjectMessage.SharedObjectEvent l, final SharedObjectMessage.SharedObjectEvent r)
    {
		if ((l.type != r.type)
		 || (!AmfValueUtil.deepEquals(l.name, r.name))
		 || (!AmfValueUtil.deepEquals(l.data, r.data))) {
			return false;
        }

		return true;
    }

	private MessageComparator()
	{
		// empty
	}
}
