/*
 * Builds the dependency node for the box file type and walks it. The walk must reach the type
 * itself, one of its supertypes and an interface it implements, and the builder must hand back the
 * same node on a second request.
 */
package com.tridium.box.typenode;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.baja.file.BIFile;
import javax.baja.sys.Sys;

import com.tridium.box.file.BBoxFile;
import com.tridium.box.json.BJsonSimple;
import org.junit.jupiter.api.Test;

class TypeNodeBuilderTest
{
  /** A type's dependency tree reaches its supertype and its interfaces; a built node is reused. */
  @Test
  void dependencyTree() throws Exception
  {
    TypeNodeBuilder builder = TypeNodeBuilder.make();
    String spec = BBoxFile.TYPE.toString();
    TypeNode node = builder.get(spec);

    Set<String> seen = new HashSet<>();
    node.visit(new TypeNodeVisitor()
    {
      // Returning true for every node lets the walk go on through the whole tree.
      public boolean doVisit(TypeNode n) { seen.add(n.toString()); return true; }
    });
    assertTrue(seen.contains(spec), seen.toString());
    assertTrue(seen.contains(BJsonSimple.TYPE.toString()), seen.toString());
    assertTrue(seen.contains(Sys.loadType(BIFile.class).toString()), seen.toString());
    assertSame(node, builder.get(spec));
  }
}
