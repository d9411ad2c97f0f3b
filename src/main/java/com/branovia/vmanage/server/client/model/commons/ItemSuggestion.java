package com.branovia.vmanage.server.client.model.commons;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.SuggestOracle;

/**
 * A suggestion made up with a key and a value.
 */
public class ItemSuggestion implements IsSerializable, SuggestOracle.Suggestion {

  private String display;
  private Long key;

  /**
   * GWT RPC needs this no-argument constructor for deserialization.
   */
  public ItemSuggestion() {

  }

  /**
   * @param key item id
   * @param display item display representation
   */
  public ItemSuggestion(final Long key, final String display) {
    this.display = display;
    this.key = key;
  }

  @Override
  public String getDisplayString() {
    return display;
  }

  public Long getKey() {
    return key;
  }

  @Override
  public String getReplacementString() {
    // Choosing a suggestion puts the display text, not the key, into the input. Callers read the
    // key through getKey().
    return display;
  }

}
