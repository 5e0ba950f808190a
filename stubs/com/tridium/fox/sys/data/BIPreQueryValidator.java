// Stand-in for the framework's fox data queries (com.tridium.fox.sys.data): checks a remote query
// before it runs on a station; throws to refuse it.
package com.tridium.fox.sys.data;

import com.tridium.fox.sys.NiagaraStation;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIPreQueryValidator
  extends BInterface
{
  void validateRemoteQuery(NiagaraStation querySourceStation, BOrdList queryOrds, int offset, int limit, Context cx);

  Type TYPE = Sys.loadType(BIPreQueryValidator.class);
}
