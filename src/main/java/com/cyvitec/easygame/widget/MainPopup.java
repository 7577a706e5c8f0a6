/*
 * Declares a PopupWindow subclass that adds no members or behaviour.
 */
package com.cyvitec.easygame.widget;

import android.widget.PopupWindow;

public class MainPopup extends PopupWindow{ 
}
