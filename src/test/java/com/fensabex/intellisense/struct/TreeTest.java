/*
 * Checks the symbol tree of the completion code: adding dotted paths with implicit parents, and
 * looking nodes up by prefix, exact name, full path and type under result limits. It also covers
 * removal, node equality, and saving then loading with a different separator. Each test builds its
 * own sample tree of seven nodes, and the native library is loaded once before any of them runs.
 */
package com.fensabex.intellisense.struct;

import static org.junit.Assert.*;

import com.fensabex.intellisense.struct.TreeNode.NodeType;
import com.fensabex.jni.LibraryLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TreeTest {
	@BeforeClass
	public static void load() {
		// Every Tree operation below needs the native library.
		LibraryLoader.loadNativeLibrary();
	}

	private static List<String> paths(ArrayList<TreeNode> nodes) {
		List<String> paths = new ArrayList<String>();
		for (TreeNode n : nodes)
			paths.add(n.getFullPath() + ":" + n.getType() + ":" + n.getReturnType());
		return paths;
	}

	private static Tree sample() {
		// The root kind is pckg and the path separator is '.'.
		Tree t = new Tree(NodeType.pckg, '.');
		// the fifth argument of add is the return type, as the parsers pass it
		assertTrue(t.addNode(".com.ex.Foo", NodeType.cls, "", ""));
		assertTrue(t.addNode("com.ex.Foo.bar(int a, java.lang.String b)", NodeType.method, "", "void"));
		assertTrue(t.addNode("com.ex.Foo.bad", NodeType.field, "", "int"));
		// The '-' inside the name matters in storeAndLoad, where '-' is the file separator. Inner
		// is created as an implicit pckg parent.
		assertTrue(t.addNode("com.ex.Foo.Inner.string-array", NodeType.field, "", "x"));
		// Adding the same path without the leading dot is refused, so both spellings name one
		// node.
		assertFalse(t.addNode("com.ex.Foo", NodeType.cls, "", ""));
		return t;
	}

	@Test
	public void addAndFind() {
		Tree t = sample();
		// The seven nodes are com, ex, Foo, bar(...), bad, Inner and string-array.
		assertEquals(7, t.size());
		assertEquals(List.of("com.ex:pckg:"), paths(t.findNodesByFullPath(".com.ex", 10)));
		TreeNode foo = t.findNodesByFullPath("com.ex.Foo", 10).get(0);
		// Children come back in insertion order, and the limit of 80 covers all three.
		assertEquals(List.of("com.ex.Foo.bar(int a, java.lang.String b):method:void", "com.ex.Foo.bad:field:int",
				"com.ex.Foo.Inner:pckg:"), paths(foo.getChildren(80)));
		assertEquals(1, paths(foo.getChildren(1)).size());
		assertEquals("bar(int a, java.lang.String b)", t.findNodesExact("bar(int a, java.lang.String b)", 5).get(0).getName());
		// The prefix "ba" matches bar(...) and bad; a limit of 1 cuts the result to one, and an
		// exact search for "ba" matches neither.
		assertEquals(2, t.findNodes("ba", 80).size());
		assertEquals(1, t.findNodes("ba", 1).size());
		assertTrue(t.findNodesExact("ba", 80).isEmpty());
		// A type search needs both the name and the kind to match.
		assertEquals(1, t.findNodesByType("bad", NodeType.field, 5).size());
		assertTrue(t.findNodesByType("bad", NodeType.method, 5).isEmpty());
		// an implicit parent takes the kind it is later added with
		assertTrue(t.addNode("com.ex.Foo.Inner", NodeType.cls, "", ""));
		assertEquals(NodeType.cls, t.findNodesExact("Inner", 5).get(0).getType());
		// Removing Foo's four descendants leaves com, ex and Foo, three nodes.
		foo.removeChildren();
		assertEquals(0, foo.getChildCount());
		assertEquals(3, t.size());
		t.clearAll();
		assertEquals(0, t.size());
		assertTrue(t.findNodes("", 80).isEmpty());
		// A node built on its own starts with no children.
		assertEquals(0, new TreeNode(1, "x", NodeType.field, "int").getChildCount());
	}

	@Test
	public void nodesEqualOnlyTheSameSymbol() {
		Tree t = sample();
		TreeNode bad = t.findNodesExact("bad", 5).get(0);
		assertTrue(t.addNode("com.ex.Foo.good", NodeType.field, "", "int"));
		// Nodes for different symbols are unequal, while two lookups of bad give equal nodes with
		// equal hash codes.
		assertNotEquals(bad, t.findNodesExact("good", 5).get(0));
		assertEquals(1, new HashSet<TreeNode>(List.of(bad, t.findNodesExact("bad", 5).get(0))).size());
	}

	@Test
	public void storeAndLoad() throws Exception {
		File f = File.createTempFile("tree", ".act");
		// Saved with '-' as the separator.
		sample().saveToFile(f.getPath(), '-');
		// Loading into a tree with root kind file and separator '?' rebuilds each full path with
		// '?'. The name string-array survives unchanged even though '-' is the file's separator.
		Tree t = new Tree(NodeType.file, '?');
		t.loadFromFile(f.getPath(), '-');
		assertEquals(7, t.size());
		assertEquals(List.of("com?ex?Foo?Inner?string-array:field:x"), paths(t.findNodesByFullPath("com?ex?Foo?Inner?string-array", 5)));
		assertEquals(List.of("com?ex?Foo?bar(int a, java.lang.String b):method:void"), paths(t.findNodes("bar(", 5)));
		// A second load of the same file keeps the count at 7, so reloading adds no duplicates.
		t.loadFromFile(f.getPath(), '-');
		assertEquals(7, t.size());
		f.delete();
	}
}
