// Stand-in for the framework's tag system (com.tridium.sys.tag): works out what a station's tag
// dictionary service implies on a component (its tags, its relations), each once for one outer
// evaluation, as the rules read the tags and relations of ancestors and related components. While
// a component's are worked out it has none (its rules read its own); an answer that read such a cut
// of a component outside its own evaluation is worked out again when asked again.
package com.tridium.sys.tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.baja.sys.BComponent;

final class ImpliedEvaluation
{
  /** What work implies on the component, of its kind ("tags", "relations"). */
  @SuppressWarnings("unchecked")
  static <T> Collection<T> of(String kind, BComponent component, Supplier<Collection<T>> work)
  {
    ImpliedEvaluation e = CURRENT.get();
    List<Object> key = Arrays.asList(kind, component);   // a component equals itself only
    Integer frame = e.frames.get(key);
    if (frame != null)
    {
      for (int i = frame + 1; i < e.reusable.size(); i++) e.reusable.set(i, Boolean.FALSE);
      return Collections.emptyList();
    }
    Collection<?> done = e.done.get(key);
    if (done != null) return new ArrayList<>((Collection<T>)done);

    int depth = e.reusable.size();
    e.frames.put(key, depth);
    e.reusable.add(Boolean.TRUE);
    try
    {
      Collection<T> implied = work.get();
      if (e.reusable.get(depth)) e.done.put(key, new ArrayList<>(implied));
      return implied;
    }
    finally
    {
      e.frames.remove(key);
      e.reusable.remove(depth);
      if (depth == 0) e.done.clear();
    }
  }

  private static final ThreadLocal<ImpliedEvaluation> CURRENT = ThreadLocal.withInitial(ImpliedEvaluation::new);

  /** The evaluations in progress and their depth. */
  private final Map<List<Object>, Integer> frames = new HashMap<>();
  /** By depth: whether the evaluation in progress read no cut of one that began before it. */
  private final List<Boolean> reusable = new ArrayList<>();
  /** The answers of this outer evaluation. */
  private final Map<List<Object>, Collection<?>> done = new HashMap<>();
}
