/*
 * Base activity that injects dependencies and records when it has been destroyed, so background
 * task callbacks can skip their work after teardown; it also reads the clipboard text.
 */
package org.belremex.notepad_shared.activity;

import android.os.Bundle;
import android.text.ClipboardManager;

import org.belremex.notepad_shared.di.DIRegistry;

public class LifeCycleActivity extends AbstractParentActivity
{
  protected boolean destroyed;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Injection runs before super.onCreate so subclasses can use injected fields throughout their
    // own onCreate.
    DIRegistry.injectMembers(this);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    destroyed = true;
  }

  public boolean isActivityDestroyed() {
    return destroyed;
  }

  public boolean isRecreating() {
    return isChangingConfigurations();
  }

  public String getClipboardText(String defaultValue) {
    android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    CharSequence clipBoardText = clipboardManager != null ? clipboardManager.getText() : null;
    // Falls back to defaultValue when the clipboard service or its text is missing.
    return clipBoardText != null ? clipBoardText.toString() : defaultValue;

  }
}
