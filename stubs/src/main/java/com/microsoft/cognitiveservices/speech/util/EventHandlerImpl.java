// Stand-in for the Speech SDK's EventHandlerImpl (com.microsoft.cognitiveservices.speech:client-sdk), for tests.
package com.microsoft.cognitiveservices.speech.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The listeners of one recognizer event. */
public class EventHandlerImpl<T> {
  private final List<EventHandler<T>> listeners = new CopyOnWriteArrayList<>();

  public void addEventListener(EventHandler<T> listener) {
    listeners.add(listener);
  }

  public void fireEvent(Object sender, T e) {
    for (EventHandler<T> listener : listeners) listener.onEvent(sender, e);
  }
}
