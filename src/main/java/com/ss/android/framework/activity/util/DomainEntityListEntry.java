/*
 * Wraps a domain entity, together with its context, for display in a list; the label, the sort
 * string and toString all fall back to the entity's toString, so overriding getLabel changes all
 * three.
 */
package com.ss.android.framework.activity.util;

import android.content.Context;

import com.ss.android.framework.model.DomainEntity;

public abstract class DomainEntityListEntry {

   protected final Context context;
   protected DomainEntity entity;

   public DomainEntityListEntry(Context context, DomainEntity entity) {
      this.context = context;
      this.entity = entity;
   }

   public Context getContext() {
      return context;
   }

   public DomainEntity getEntity() {
      return entity;
   }

   public String getLabel() {
      return entity.toString();
   }

   public String getSortString() {
      return getLabel();
   }

   @Override
   public String toString() {
      return getLabel();
   }
}
