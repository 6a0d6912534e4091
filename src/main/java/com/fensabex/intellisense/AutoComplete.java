package com.fensabex.intellisense;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.OpenFileManager;
import com.fensabex.anacode.R;
import com.fensabex.controls.text.SyntaxEditor;
import com.fensabex.controls.text.SyntaxEditor.SyntaxLanguage;
import com.fensabex.editor.FileUtils;
import com.fensabex.highlight.TextEditor;
import com.fensabex.intellisense.parsers.AndroidResourceParser;
import com.fensabex.intellisense.parsers.CParser;
import com.fensabex.intellisense.parsers.EmptyParser;
import com.fensabex.intellisense.parsers.JavaParser;
import com.fensabex.intellisense.parsers.JsSymbolParser;
import com.fensabex.intellisense.parsers.NullParser;
import com.fensabex.intellisense.parsers.ParserBase;
import com.fensabex.intellisense.parsers.ParserBase.CompletionState;
import com.fensabex.intellisense.parsers.PhpParser;
import com.fensabex.intellisense.parsers.ScriptParser;
import com.fensabex.intellisense.struct.PairList;
import com.fensabex.intellisense.struct.Tree;
import com.fensabex.intellisense.struct.TreeNode;
import com.fensabex.intellisense.struct.TreeNode.NodeType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Maintains the auto-completion lists built from the bundled reference tree and
 * the project index, and shows them over the editor.
 **/
public class AutoComplete {
	public static final int LIST_WIDTH = FileUtils.dipToPixels(100);
	private static final NodeType DEFAULT_KIND = NodeType.pckg;
	private View listContainer, argsView;
	private ArrayList<View> buttonViews, separatorViews;
	private boolean enabled;
	private SyntaxLanguage lastLanguage;
	private String lastPath;
	private int anchorLine;
	private Handler handler;
	private Thread worker;
	private HashMap<SyntaxLanguage, ParserConfig> parserConfigs;
	private ParserBase parser;
	private Tree projectTree, fileTree;
	private Timer delayTimer;
	private volatile boolean ready;
	private Context context;
	private ArrayList<TreeNode> items;
	private NodeAdapter adapter;
	private ListView listView;
	private SyntaxEditor.OnScrollListener scrollListener = new SyntaxEditor.OnScrollListener() {
		@Override
		public void onScroll(float dx, float dy) {
			if (argsView.getVisibility() == View.VISIBLE) {
				argsView.setX((Integer) argsView.getTag() - dx * 2);

				int lineHeight = TextEditor.getInstance().getLineHeight();
				argsView.setY(lineHeight + (TextEditor.getInstance().getCurrentLine() - dy / lineHeight) * lineHeight);
			}

		}
	};

	/**
	 * Constructor initializes the lists and paring constructs
	 * 
	 * @param context
	 */
	public AutoComplete(Context context) {
		this.context = context;
		enabled = true;
		lastLanguage = null;
		lastPath = "none";
		anchorLine = -1;
		listContainer = AnacodeActivity.getInstance().findViewById(R.id.autolist);
		argsView = AnacodeActivity.getInstance().findViewById(R.id.autolist_argsTV);
		buttonViews = new ArrayList<View>();
		separatorViews = new ArrayList<View>();
		listContainer.findViewsWithText(buttonViews, "autocomplete_btn", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		listContainer.findViewsWithText(separatorViews, "autocomplete_separator", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		this.handler = new Handler();

		parserConfigs = new HashMap<SyntaxLanguage, ParserConfig>();
		parserConfigs.put(SyntaxLanguage.JAVA, new ParserConfig('.', NodeType.pckg, new JavaParser()));
		parserConfigs.put(SyntaxLanguage.CPP, new ParserConfig('?', NodeType.file, new CParser()));
		parserConfigs.put(SyntaxLanguage.HTML, new ParserConfig('?', NodeType.typedef, new ScriptParser()));
		parserConfigs.put(SyntaxLanguage.XML, new ParserConfig('.', NodeType.typedef, new AndroidResourceParser()));
		parserConfigs.put(SyntaxLanguage.PHP, new ParserConfig('?', NodeType.file, new PhpParser()));
		parserConfigs.put(SyntaxLanguage.CSS, new ParserConfig('.', NodeType.typedef, new NullParser()));
		parserConfigs.put(SyntaxLanguage.JAVASCRIPT, new ParserConfig('?', NodeType.cls, new JsSymbolParser()));
		parserConfigs.put(SyntaxLanguage.JSON, new ParserConfig('?', NodeType.cls, new JsSymbolParser()));
		parserConfigs.put(SyntaxLanguage.MAKEFILE, new ParserConfig('?', NodeType.cls, new EmptyParser()));
		parser = parserConfigs.get(SyntaxLanguage.JAVA).parser;
		projectTree = new Tree(DEFAULT_KIND, '.');
		fileTree = new Tree(DEFAULT_KIND, '.');
		delayTimer = new Timer();
		items = new ArrayList<TreeNode>();
		adapter = new NodeAdapter(context, R.layout.auto_list_row, items);
		listView = (ListView) AnacodeActivity.getInstance().findViewById(R.id.autoListLV);
		listView.setAdapter(adapter);
		listView.setFocusable(false);
		listView.setSelector(R.drawable.selected_rect);
		listView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					insertSuggestion(listView.getSelectedView());
				}
				return false;
			}
		});

		AnacodeActivity.getInstance().getEditor().setOnScrollListener(scrollListener);
	}

	/**
	 * Called when a file is loaded. Takes care of loading the file index for the
	 * new file and indexing the file that is switched (if there is one).
	 * 
	 * @param previous
	 * @param current
	 */
	public void startParsing(final OpenFileManager.OpenFile previous, final OpenFileManager.OpenFile current) {
		// A running worker is asked to stop and then waited on by spinning, so two workers never
		// swap the trees or the parser at once. The calling thread stays busy until the old worker
		// ends.
		if (worker != null && worker.isAlive()) {
			projectTree.stopLoading();
			while (worker.isAlive()) {
				// blocking
			}
		}
		worker = new Thread(new Runnable() {

			@Override
			public void run() {
				ParserConfig config;
				String currentDir, previousDir = null;
				SyntaxLanguage newLanguage = current.getType();
				String asset = newLanguage.toString().toLowerCase() + ".act";

				// index the switched out buffer if it is not a new file
				if (previous != null && parser != null && !previous.isNew()) {
					parser.indexFile(previous.getPath(), fileTree);

					// The previous project dir is kept so that the directory check further down
					// can skip reloading the project index when both files share a root.
					previousDir = parser.getProjectDir(new File(previous.getPath())); // cache lastdir
					if (previousDir != null) {
						parser.saveIndex(previousDir, fileTree);
					}
				}

				// setup the parsers
				config = parserConfigs.get(newLanguage);
				parser = config.parser;
				currentDir = parser.getProjectDir(new File(current.getPath()));
				// While ready is false, DelayedShowTask waits before it builds suggestions. The
				// flag goes true again only after both trees are in place.
				ready = false;
				// the list is reset on the UI thread, which reads it
				handler.post(new Runnable() {
					@Override
					public void run() {
						resetAdapter();
					}
				});

				// load reference index from assets if it is a new content type
				if (previous == null || previous.getType() != newLanguage) {
					projectTree.clearAll();
					projectTree = new Tree(config.nodeKind, config.trigger);
					projectTree.loadFromAssets(asset, AnacodeActivity.getInstance().getAssets());
				}

				// open the project index and read only if a new directory root is detected
				if (currentDir == null) { // free resources if user closed all files
					fileTree.clearAll();
				} else if (previousDir == null || !previousDir.equals(currentDir)) {
					fileTree.clearAll();
					fileTree = new Tree(config.nodeKind, config.trigger);
					parser.loadOrBuildIndex(currentDir, fileTree);
				}
				ready = true;
			}
		});
		// Runs at maximum priority because the UI thread may be spin-waiting on this thread.
		worker.setPriority(Thread.MAX_PRIORITY);
		worker.start();
	}

	/**
	 * Passes the given text to the current parser
	 */
	public void notifyTextChanged(final String data) {
		if (parser != null) {
			parser.parseContent(data);
		}
	}

	/**
	 * Destroys the previous adapter attached to the underlying listview and
	 * recreates a new one. Used when a new suggestion is fetched.
	 */
	private void resetAdapter() {
		// The shared items list is cleared on the calling thread, while the new adapter is
		// attached to the ListView later through the handler. It runs on the UI thread.
		items.clear();
		adapter = new NodeAdapter(context, R.layout.auto_list_row, items);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listView.setAdapter(adapter);
			}
		});
	}

	/**
	 * Hides the auto-completion list marker
	 */
	public void hide() {
		listContainer.setVisibility(View.GONE);
		resetAdapter();
	}

	public void hideArgs() {
		argsView.setVisibility(View.GONE);
		anchorLine = -1;
	}

	/**
	 * Hides the list after the caret moved, and the argument hint once it left the hint's line.
	 */
	public void onCursorMoved() {
		hide();
		if (TextEditor.getInstance().getCurrentLine() != anchorLine) {
			hideArgs();
		}
	}

	/**
	 * Returns the first node of a given search kind found in the matching entries
	 * 
	 * @param nodes The matching nodes by path
	 * @param kinds The semantical symbol tree kind to look for
	 */
	private TreeNode findNodeOfKind(ArrayList<TreeNode> nodes, final List<Integer> kinds) {
		for (TreeNode node : nodes) {
			int nodeKind = node.getType().code;
			if (kinds.contains(nodeKind)) {
				if (nodeKind == NodeType.field.code) {
					return node;
				} else if (node.getChildCount() != 0) { // do not match an empty dummy
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * Populates the suggestion list for the current completion state. The
	 * searching algorithm works with paths and prioritization of matched symbols by
	 * type.
	 * 
	 * @return The result count
	 */
	public int buildSuggestions() {
		resetAdapter();

		int resultCount = 0;
		ArrayList<TreeNode> projectNodes, fileNodes, implicitNodes = null;
		TreeNode objectNode, typeNode = null;
		// Member access resolves the object before the dot. The project index is searched first,
		// and the reference tree only when the project index has no match. Results are capped at
		// 80 nodes per query.
		if (CompletionState.memberAccess) {
			// try to find the object with a "starts with" query
			if (CompletionState.callContext) {
				fileNodes = fileTree.findNodes(CompletionState.suggestion, 80);
			} else {
				if (CompletionState.suppressed) {
					fileNodes = fileTree.findNodesByFullPath(CompletionState.suggestion, 80);
				} else {
					fileNodes = fileTree.findNodesExact(CompletionState.suggestion, 80);
				}
			}
			projectNodes = null;
			if (fileNodes.size() > 0) {
				projectNodes = null;
				objectNode = findNodeOfKind(fileNodes,
						Arrays.asList(NodeType.cls.code, NodeType.iface.code, NodeType.pckg.code, NodeType.namespace.code));
				// No type matched, so the name is taken as a field and resolved through its return
				// type. callContext is set on the shared state so that the return-type branch
				// runs.
				if (objectNode == null) {
					objectNode = findNodeOfKind(fileNodes, Arrays.asList(NodeType.field.code));
					CompletionState.callContext = true;
				}
				if (objectNode != null) {
					if (CompletionState.callContext) {
						// A void return type yields no members, so the file list is dropped.
						if (!objectNode.getReturnType().equals("void")) {
							fileNodes = fileTree.findNodesExact(objectNode.getReturnType(), 80);
							typeNode = findNodeOfKind(fileNodes,
									Arrays.asList(NodeType.cls.code, NodeType.iface.code, NodeType.pckg.code, NodeType.namespace.code));
							if (typeNode != null) {
								fileNodes = typeNode.getChildren(80);
							}
						} else {
							fileNodes = null;
						}
					} else {
						fileNodes = objectNode.getChildren(80);
					}
				}
			} else { // look the object up in the reference tree
				if (CompletionState.suppressed) {
					projectNodes = projectTree.findNodesByFullPath(CompletionState.suggestion, 80);
				} else {
					projectNodes = projectTree.findNodesExact(CompletionState.suggestion, 80);
				}
				if (projectNodes.size() > 0) {
					typeNode = null;
					for (TreeNode node : projectNodes) {
						if (node.getType() == NodeType.cls || node.getType() == NodeType.iface || node.getType() == NodeType.pckg
								|| node.getType() == NodeType.namespace) {
							typeNode = node;
							break;
						}
					}
					if (typeNode != null) {
						projectNodes = typeNode.getChildren(80);
					}
				}
			}
		} else {
			// try display the direct matches and also the its elements
			projectNodes = projectTree.findNodes(CompletionState.suggestion, 80);
			fileNodes = fileTree.findNodes(CompletionState.suggestion, 80);
			// each parser has index
			if (parser != null) {
				PairList<String, TreeNode> index = parser.getSymbolTable();
				if (index != null) {
					implicitNodes = index.findByPrefix(CompletionState.suggestion, false);
				}
				if (implicitNodes != null && implicitNodes.size() > 0) {
					adapter.addAll(implicitNodes);
				}
			}
		}
		// Each group is sorted by name, ignoring case, on its own and then appended. The groups
		// stay in order: symbol table, reference tree, project index.
		if (projectNodes != null) {
			Collections.sort(projectNodes, new Comparator() {
				public int compare(Object o1, Object o2) {
					return compare((TreeNode) o1, (TreeNode) o2);
				}

				public int compare(TreeNode d1, TreeNode d2) {
					return d1.getName().compareToIgnoreCase(d2.getName());
				}
			});
			adapter.addAll(projectNodes);
		}
		if (fileNodes != null) {
			Collections.sort(fileNodes, new Comparator() {
				public int compare(Object o1, Object o2) {
					return compare((TreeNode) o1, (TreeNode) o2);
				}

				public int compare(TreeNode d1, TreeNode d2) {
					return d1.getName().compareToIgnoreCase(d2.getName());
				}
			});
			adapter.addAll(fileNodes);
		}
		// A null filter resets any earlier prefix filter, so the whole new list shows.
		adapter.getFilter().filter(null);

		// The returned count includes every group, even ones that were not added, such as an empty
		// file list.
		resultCount += (fileNodes != null ? fileNodes.size() : 0);
		resultCount += (projectNodes != null ? projectNodes.size() : 0);
		resultCount += (implicitNodes != null ? implicitNodes.size() : 0);
		return resultCount;
	}

	/**
	 * Returns true if the auto-complete list is being shown.
	 * 
	 * @return
	 */
	public boolean isShowing() {
		return listContainer.getVisibility() == View.VISIBLE;
	}

	/**
	 * Selects the previously auto-completion element.
	 */
	public void selectPrevious() {
		int index = listView.getSelectedItemPosition();
		if (index > 0) {
			listView.setSelection(index - 1);
		}
	}

	/**
	 * Commits the selected element and inserts it in the text buffer
	 */
	public void acceptSelected() {
		insertSuggestion(listView.getSelectedView());
	}

	/**
	 * Selects the next auto-completion element.
	 */
	public void selectNext() {
		int index = listView.getSelectedItemPosition();
		if (index < adapter.getCount() - 1) {
			listView.setSelection(index + 1);
		}
	}

	/**
	 * Shows the auto-completion list over the document content.
	 * 
	 * @param leftMargin - The screen left margin
	 * @param topMargin  - The screen top margin
	 */
	public void show(int leftMargin, int topMargin) {
		// Position and width are set only when going from hidden to shown, so calling show while
		// the list is visible keeps its place.
		if (listContainer.getVisibility() == View.GONE) {
			((RelativeLayout.LayoutParams) listContainer.getLayoutParams()).leftMargin = leftMargin;
			((RelativeLayout.LayoutParams) listContainer.getLayoutParams()).topMargin = topMargin;
			listContainer.setVisibility(View.VISIBLE);
			listView.setSelection(0);
			listView.getLayoutParams().width = ((View) listView.getParent()).getWidth(); // maximize
		}
	}

	/**
	 * Shows the argument hint at the given screen position.
	 * 
	 * @param leftMargin - The screen x position
	 * @param topMargin  - The screen y position
	 */
	public void showArgs(int leftMargin, int topMargin) {
		if (argsView.getVisibility() == View.GONE) {
			argsView.setX(leftMargin);
			// The original x is kept in the tag so that onScroll can shift from it and not add up
			// offsets.
			argsView.setTag(leftMargin);
			argsView.setY(topMargin);
			argsView.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Tries to filter the current list with the given suggestion, will hide it if
	 * nothing matches. Otherwise schedules the delayed display of the list.
	 */
	public void refreshFilter() {
		if (parser != null) {
			parser.computeCompletion();
			// Shows again after a delay when the list is hidden, or on member access because the
			// base object may have changed. Otherwise the list already shown is only filtered by
			// the current prefix.
			if (!isShowing() || CompletionState.memberAccess) {
				if (AnacodeActivity.getInstance().getSettings().isAutoComplete()) {
					// A cancelled Timer cannot schedule again, so a new one is made. Each
					// keystroke restarts the delay, which works as a debounce.
					delayTimer.cancel();
					delayTimer.purge();
					delayTimer = new Timer();
					delayTimer.schedule(new DelayedShowTask(), AnacodeActivity.getInstance().getSettings().getAutoCompleteTime());
					enabled = true;
				}
			} else {
				adapter.getFilter().filter(CompletionState.suggestion, new Filter.FilterListener() {
					@Override
					public void onFilterComplete(int count) {
						adapter.notifyDataSetChanged();
						if (adapter.getCount() <= 0) {
							hide();
						}
					}
				});
			}
		}
	}

	/**
	 * Inserts a selected auto-completion entry in the text editing buffer.
	 * 
	 * @param view
	 */
	private void insertSuggestion(View view) {
		if (view != null) {
			TreeNode node = (TreeNode) view.getTag();
			String data = node.getName();
			String argsString = "";
			
			boolean isFunction = (node.getType()==NodeType.method||node.getType()==NodeType.smethod); 
			if (isFunction) {
				int startArgs = data.indexOf('(');
				// For a method name like "foo(int a)", argsString becomes "int a" and data is cut
				// to "foo(" so the hint can guide the arguments. With no arguments, as in "foo()",
				// data is left whole.
				argsString = data.substring(startArgs + 1, data.lastIndexOf(')'));
				if (!argsString.isEmpty()) {
					data = data.substring(0, startArgs<data.length()-1?startArgs + 1: startArgs); // can be ( or ()
				}
			}
			if (CompletionState.memberAccess) { // class.memberAccess
				TextEditor.getInstance().insertText(data);
			} else { // simple selection
				// skip the trigger char
				int selectionPos = AnacodeActivity.getInstance().getEditor().getSelectionStart();
				// The selection is moved back one char onto the typed word, which the replacement
				// overwrites whole.
				AnacodeActivity.getInstance().getEditor().setSelectionStart(selectionPos - 1);
				// insert the new option
				TextEditor.getInstance().replaceSelection(data);
			}
			// The next auto-complete activation is taken from whether the import step succeeded.
			enabled = parser.ensureImported(node);
			if (!argsString.isEmpty()) {
				float [] offsets = new float[2];
				AnacodeActivity.getInstance().getEditor().getCharCoordinates(TextEditor.getInstance().getSelectionStart(), offsets, 0);
				float offsetX = AnacodeActivity.getInstance().getEditor().getScrollX();
				float offsetY = AnacodeActivity.getInstance().getEditor().getScrollY();
				int lineHeight = TextEditor.getInstance().getLineHeight();
				((TextView) argsView).setText(argsString);
				anchorLine = TextEditor.getInstance().getCurrentLine();

				// The x position subtracts twice the horizontal scroll, the same factor onScroll
				// uses. y is one line below the anchor line after scrolling.
				showArgs((int) offsets[0] - (int)offsetX * 2, (int) ((anchorLine - offsetY / lineHeight) * lineHeight + lineHeight));
			}
			hide();

		}
	}

	/**
	 * Sets the auto-completion activation flag.
	 * 
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Returns the activation status of the auto-complete.
	 * @return
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public int getAnchorLine() {
		return anchorLine;
	}

	/**
	 * Per-language settings: the scope trigger char, the default node kind of the
	 * trees and the parser.
	 **/
	private class ParserConfig {
		public char trigger;
		public NodeType nodeKind;
		public ParserBase parser;

		public ParserConfig(char trigger, NodeType nodeKind, ParserBase parser) {
			this.trigger = trigger;
			this.nodeKind = nodeKind;
			this.parser = parser;
		}
	}

	/**
	 * Custom adapter class used to combine the file and project tree.
	 * 
	 */
	private class NodeAdapter extends ArrayAdapter<TreeNode> {

		public NodeAdapter(Context context, int resourceId, List<TreeNode> items) {
			super(context, resourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows are reused. The tag and click listener are reset every time, so a row
			// always maps to its current node.
			if (v == null) {
				LayoutInflater inflater;
				inflater = AnacodeActivity.getInstance().getLayoutInflater();
				v = inflater.inflate(R.layout.auto_list_row, null);
			}

			TreeNode node = getItem(position);

			ImageView nodeIcon = (ImageView) v.findViewById(R.id.autoListIcon);
			TextView nodeName = (TextView) v.findViewById(R.id.autoListNodeTv);
			TextView parentRef = (TextView) v.findViewById(R.id.autoListParentTv);
			
			v.setTag(node);

			int drawableId = R.drawable.autolist_package_icon;
			switch (node.getType()) {
			case file:
				drawableId = R.drawable.autolist_field_icon;
				break;
			case cls:
				drawableId = R.drawable.autolist_class_icon;
				break;
			case method:
				drawableId = R.drawable.autolist_method_icon;
				break;
			case smethod:
				drawableId = R.drawable.autolist_method_icon;
				break;
			case namespace:
				drawableId = R.drawable.autolist_namespace_icon;
				break;
			case enm:
				drawableId = R.drawable.autolist_enum_icon;
				break;
			case variable:
				drawableId = R.drawable.autolist_variable_icon;
				break;
			case keyword:
				drawableId = R.drawable.autolist_keyword_icon;
				break;
			case define:
				drawableId = R.drawable.autolist_define_icon;
				break;
			case pckg:
				drawableId = R.drawable.autolist_package_icon;
				break;
			case field:
				drawableId = R.drawable.autolist_field_icon;
				break;
			case attribute:
				drawableId = R.drawable.autolist_attribute_icon;
				break;
			case typedef:
				drawableId = R.drawable.autolist_typedef_icon;
				break;
			case iface:
				drawableId = R.drawable.autolist_interface_icon;
				break;
			case union:
				drawableId = R.drawable.autolist_union_icon;
				break;
			case struct:
				drawableId = R.drawable.autolist_struct_icon;
				break;
			default:
				drawableId = R.drawable.autolist_package_icon;
				break;
			}
			nodeIcon.setImageResource(drawableId);
			if (node.getType()==NodeType.method||node.getType()==NodeType.smethod||
				node.getType()==NodeType.field) {
				String label = node.getName();
				label = label + " : " + node.getReturnType();
				nodeName.setText(label);
			} else {
				nodeName.setText(node.getName());
			}

			String ref = node.getFullPath();
			if (ref != null && !ref.isEmpty()) {
				// Nested paths use '?' internally, and it is shown as "::". The argument is a
				// regex, so '?' has to be escaped.
				ref = ref.replaceAll("\\?", "::"); // used internally for nested tree paths 
				parentRef.setText(" - " + ref);
			} else {
				parentRef.setText(node.getType()==NodeType.variable?"- variable":"");
			}

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					insertSuggestion(v);
				}
			});

			return v;
		}
	}

	public class DelayedShowTask extends TimerTask {
		/**
		 * Posts the delayed display of the list to the UI thread
		 */
		@Override
		public void run() {
			handler.post(new Runnable() {
				// Auto show is UI thread call. No need for sync
				@Override
				public void run() {
					// Lists are built only for prefixes longer than two chars or after member
					// access. This runs on the UI thread, so until the worker sets ready it is
					// posted again instead of waiting.
					if (parser != null && (CompletionState.suggestion.length() > 2 || CompletionState.memberAccess)) {
						if (!ready) {
							handler.postDelayed(this, 10);
							return;
						}
						int count = buildSuggestions();
						if (count > 0) {
							// A visible list is hidden first so that show() repositions it, since
							// show only lays out from the GONE state.
							if (listContainer.getVisibility() == View.VISIBLE) {
								listContainer.setVisibility(View.GONE);
							}
							int marginY = AnacodeActivity.getInstance().getEditor().getCursorYPositionOnScreen();
							show(10, marginY);
						} else {
							hide();
						}
					} else {
						hide();
					}
				}
			});
		}
	}
}
