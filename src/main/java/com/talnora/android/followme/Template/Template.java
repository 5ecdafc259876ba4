package com.talnora.android.followme.Template;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTML template of nested named blocks, marked {@code <!-- BEGIN: name -->} and
 * {@code <!-- END: name -->} and addressed by dotted paths from "main". Parsing a block renders
 * its text with the assigned {NAME} variables (unassigned ones render empty) and the output its
 * children have built so far, which they then give up, and adds the result to the block's own
 * output. So repeated parses build lists, and out() is what "main" has built.
 */
public class Template
{
	/**
	 * Names are word characters only. A marker with any other spacing is left as plain text.
	 */
	private static final Pattern MARKER = Pattern.compile("<!-- (BEGIN|END): (\\w+) -->");
	private static final Pattern VARIABLE = Pattern.compile("\\{(\\w+)\\}");

	private static class Block
	{
		final List<Object> parts = new ArrayList<Object>();
		final StringBuilder output = new StringBuilder();
	}

	private final Map<String, Block> blocks = new HashMap<String, Block>();
	private final Map<String, String> variables = new HashMap<String, String>();

	public Template(String text)
	{
		Matcher m = MARKER.matcher(text);
		List<Block> open = new ArrayList<Block>();
		List<String> paths = new ArrayList<String>();
		Block root = new Block();
		open.add(root);
		int last = 0;
		while (m.find())
		{
			// Text before each marker belongs to the innermost open block.
			open.get(open.size() - 1).parts.add(text.substring(last, m.start()));
			last = m.end();
			if (m.group(1).equals("BEGIN"))
			{
				Block block = new Block();
				open.get(open.size() - 1).parts.add(block);
				open.add(block);
				// BEGIN: main followed by BEGIN: sidebar gives the path "main.sidebar".
				String path = (paths.isEmpty() ? "" : paths.get(paths.size() - 1) + ".") + m.group(2);
				paths.add(path);
				// A repeated path keeps only the last block of that name.
				blocks.put(path, block);
			} else if (open.size() > 1)
			{
				open.remove(open.size() - 1);
				paths.remove(paths.size() - 1);
			}
		}
		// Trailing text goes to whichever block is still open.
		open.get(open.size() - 1).parts.add(text.substring(last));
	}

	public void assign(String name, String value)
	{
		// Values stay assigned across parses until they are assigned again.
		variables.put(name, value);
	}

	public void parse(String path)
	{
		Block block = blocks.get(path);
		if (block == null)
		{
			Log.w("Template", "No block " + path);
			return;
		}
		for (Object part : block.parts)
		{
			if (part instanceof Block)
			{
				// The child's output is moved, not copied, so the child's next round starts empty.
				block.output.append(((Block) part).output);
				((Block) part).output.setLength(0);
			} else
			{
				Matcher m = VARIABLE.matcher((String) part);
				StringBuffer text = new StringBuffer();
				while (m.find())
				{
					String value = variables.get(m.group(1));
					// quoteReplacement keeps '$' and '\' in a value literal.
					m.appendReplacement(text, Matcher.quoteReplacement(value != null ? value : ""));
				}
				m.appendTail(text);
				block.output.append(text);
			}
		}
	}

	/**
	 * What "main" has built
	 */
	public String out()
	{
		Block main = blocks.get("main");
		return main != null ? main.output.toString() : "";
	}
}
