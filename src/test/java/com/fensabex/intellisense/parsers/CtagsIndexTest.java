package com.fensabex.intellisense.parsers;

import static org.junit.Assert.*;

import com.fensabex.intellisense.struct.Tree;
import com.fensabex.intellisense.struct.TreeNode;
import com.fensabex.intellisense.struct.TreeNode.NodeType;
import com.fensabex.jni.LibraryLoader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The project index libctags builds with Debian's ctags, as AutoComplete asks for it. */
@RunWith(RobolectricTestRunner.class)
public class CtagsIndexTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void load() {
		LibraryLoader.loadNativeLibrary();
	}

	private static List<String> nodes(Tree t, String prefix) {
		List<String> found = new ArrayList<String>();
		for (TreeNode n : t.findNodes(prefix, 50))
			found.add(n.getFullPath2() + ":" + n.getType() + ":" + n.getReturnType());
		return found;
	}

	@Test
	public void cProjectIndexAndFileReindex() throws Exception {
		File dir = tmp.newFolder("c p");
		File c = new File(dir, "a.c");
		Files.writeString(c.toPath(), "#define MAX 10\nstruct point { int x; };\nint add(int a, int b) { return a + b; }\n");
		Tree t = new Tree(NodeType.file, '?');
		CParser parser = new CParser();
		parser.loadOrBuildIndex(dir.getPath(), t);
		assertTrue(new File(dir, ".anacodept.act").exists());
		assertEquals(List.of("a.c?add(int a,int b):method:int"), nodes(t, "add"));
		assertEquals(List.of("a.c?MAX:define:", "a.c?point:struct:", "a.c?point?x:field:int"),
				List.of(nodes(t, "MAX").get(0), nodes(t, "point").get(0), nodes(t, "x").get(0)));
		assertEquals(NodeType.file, t.findNodesExact("a.c", 5).get(0).getType());

		// switching away from a changed file re-indexes it alone
		Files.writeString(c.toPath(), "long sub(long a) { return -a; }\n");
		parser.indexFile(c.getPath(), t);
		assertEquals(List.of("a.c?sub(long a):method:long"), nodes(t, "sub"));
		assertTrue(nodes(t, "add").isEmpty());

		// a second opening loads the stored index
		Tree again = new Tree(NodeType.file, '?');
		parser.loadOrBuildIndex(dir.getPath(), again);
		assertEquals(List.of("a.c?add(int a,int b):method:int"), nodes(again, "add"));
	}

	@Test
	public void phpProjectIndex() throws Exception {
		File dir = tmp.newFolder("php");
		Files.writeString(new File(dir, "b.inc").toPath(),
				"<?php\nnamespace App\\Web;\nclass Greeter {\n  public $name;\n  function hello($who) { return 1; }\n}\n");
		Tree t = new Tree(NodeType.file, '?');
		new PhpParser().loadOrBuildIndex(dir.getPath(), t);
		assertEquals(List.of("b.inc?App?Web?Greeter?hello($who):method:"), nodes(t, "hello"));
		assertEquals(List.of("b.inc?App?Web?Greeter?name:field:"), nodes(t, "name"));
		assertEquals(NodeType.cls, t.findNodesExact("Greeter", 5).get(0).getType());
	}
}
