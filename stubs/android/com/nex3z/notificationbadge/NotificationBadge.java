// Stand-in for NotificationBadge (com.nex3z:notification-badge), not the real one: a TextView shown while it holds text; no animation.
package com.nex3z.notificationbadge;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class NotificationBadge extends TextView {
    public NotificationBadge(Context context) {
        this(context, null);
    }

    public NotificationBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
    }

    public void setText(String text, boolean animate) {
        setText(text);
        setVisibility(text == null || text.isEmpty() ? INVISIBLE : VISIBLE);
    }
}
