/*
 * A keyboard view that changes only what a long press on the mode-change key does, and passes
 * every other key's long press to the standard KeyboardView handling.
 */
package com.cyrilor.PenReaderSerial;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class SoftKeyboardView extends KeyboardView {
  public SoftKeyboardView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  public SoftKeyboardView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  // a long press on the mode-change key is forwarded to the listener as code -200
  @Override
  protected final boolean onLongPress(final Keyboard.Key key){
  	// Only the key's first code is checked, and returning true tells KeyboardView the press was
  	// consumed.
  	if(key.codes[0] == Keyboard.KEYCODE_MODE_CHANGE){
      getOnKeyboardActionListener().onKey(-200, null);
      return true;
    } else {
      return super.onLongPress(key);
    }
  }
}
