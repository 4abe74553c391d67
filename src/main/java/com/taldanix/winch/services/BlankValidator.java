/*
 * Accepts a proposed String value in trimmed form, and replaces a blank one with the current value
 * or, when that is blank too, with the fixed default.
 */
package com.taldanix.winch.services;

import com.taldanix.regulus.services.Service;
import com.taldanix.util.ObservableObject;

/*
 * Validates values are non-null, non-blank
 */
public class BlankValidator implements ObservableObject.Validator<String> {

  /** Tag for logging */
  final String tag;
  
  /** Reverts to this value when the proposed and current values are blank. */
  final String defaultValue;

  /** Logging */
  final Service parent;
  
  public BlankValidator(String tag, String defaultValue, Service parent) {
    this.tag = Val.notNullOrBlank(tag, "tag");
    this.defaultValue = Val.notNullOrBlank(defaultValue, "defaultValue");
    this.parent = Val.notNull(parent, "parent cannot be null");
  }
  
  @Override
  public String validateAndRewrite(String currentValue, Object proposedValue) {
    parent.note("BlankValidator tag=" + tag + " currentValue=" + currentValue + " proposedValue=" + proposedValue);
    String result;
    if (proposedValue instanceof String) {
      result = (String) proposedValue;
      // E.g. "  abc " becomes "abc", while "   " becomes null and takes the fallback below.
      result = nullIfBlank(result);
      if (result == null) {
        if (nullIfBlank(currentValue) == null) {
          parent.severe("(" + tag + ") proposed value is null, reverting to default " + defaultValue);
          result = defaultValue;
        } else {
          parent.severe("(" + tag + ") proposed value is null, reverting to " + currentValue);
          // currentValue is returned as given, untrimmed; only the blank test trims it.
          result = currentValue;
        }
      }
    } else {
      result = currentValue;
    }
    return result;
  }

  private String nullIfBlank(String value) {
    String result = value;
    if (result != null) {
      result = result.trim();
      if (result.isEmpty()) {
        result = null;
      }
    }
    return result;
  }
}
