package com.cyrilor.PenReaderSerial;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.util.AttributeSet;

public class SoftKeyboardView extends ModifiedKeyboardView {
  public SoftKeyboardView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  public SoftKeyboardView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  // the mode-change key is forwarded to the listener as code -200
  @Override
  protected final boolean handleKey(final Keyboard.Key key){
    boolean r;
  	// Only the key's first code is checked; this key skips the base handling entirely and is
  	// always reported as handled.
  	if(key.codes[0] == -2){
      getActionListener().sendKey(-200, null);
      r = true;
    } else {
      r = super.handleKey(key);
    }
    return r;
  }
}
