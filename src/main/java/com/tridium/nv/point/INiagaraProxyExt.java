/*
 * A contract that a proxy ext meets so that shared support code can drive its subscription state,
 * report errors and read results, update its actions and fetch tags. The defaults fetch only the
 * history tag, do not persist fetched tags, offer no component to tag, and use the point id as the
 * component id.
 */
package com.tridium.nv.point;

import java.util.logging.Logger;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;

public interface INiagaraProxyExt
{
  String N_HISTORY_TAG = "n:history";
  String TAGS_TO_FETCH_PROP_NAME = "tagsToFetch";

  String getPointId();

  boolean isDisabled();

  int getMessageId();

  String getPointType();

  boolean isActionFetchRequired();

  void updateActions(BVirtualAction[] actions);

  /**
   * NiagaraProxyExtSupport synchronizes on this object while reading and changing the subscription
   * state and error.
   */
  Object getStateLock();

  BSubscriptionState getSubscriptionState();

  String getSubscriptionError();

  boolean isPointSubscribed();

  void setSubscriptionState(BSubscriptionState state);

  void setProxySubscriptionStatus(String status);

  void setSubscriptionError(String str);

  void commitSubscriptionError(String str);

  void sendingSubscribe();

  void sentSubscribe();

  void sendingUnsubscribe();

  void sentUnsubscribe();

  void pendingSubscribe();

  void readValueOk(BValue value);

  void readFail(String err);

  Logger getLog();

  String getStationName();

  default String tagsToFetch()
  {
    return N_HISTORY_TAG;
  }

  default boolean persistFetchedTags()
  {
    return false;
  }

  default BComponent getProxyComponentToTag()
  {
    return null;
  }

  default String getComponentId()
  {
    return getPointId();
  }
}
