/*
 * Parses a template once into a tree of blocks whose parts are literal text, variables and nested
 * blocks, and registers each block by name. setVariable fills one shared value map. addBlock
 * renders a block with the current values and with the instances its sub-blocks have collected,
 * then appends the result to that block's own buffer. generateOutput renders the main block the
 * same way, so add inner blocks before the block that encloses them.
 */
package com.obmetra.WebCamViewerCommon.MiniTemplator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small template engine: variables ${name}; blocks between <!-- $BeginBlock name --> and
 * <!-- $EndBlock name -->, which may nest. A block appears once per addBlock(name), filled with the
 * variable values of that moment and the sub-block instances added since; the main block is always there.
 */
public class MiniTemplator {
	/**
	 * Group 1 is BeginBlock or EndBlock and group 2 the block name; group 3 is set only for a
	 * ${name} variable.
	 */
	static final Pattern PATTERN_TAG = Pattern.compile("<!--\\s*\\$(BeginBlock|EndBlock)\\s+(\\w+)\\s*-->|\\$\\{(\\w+)\\}");

	static class Variable {
		final String m_strName;

		Variable(String strName) {
			m_strName = strName;
		}
	}

	static class Block {
		final String m_strName;
		final Block m_parent;
		/** String text, Variable or Block */
		final ArrayList<Object> m_parts = new ArrayList<Object>();
		/** instances added and not yet taken into the parent */
		final StringBuilder m_bufInstances = new StringBuilder();

		Block(String strName, Block parent) {
			m_strName = strName;
			m_parent = parent;
		}
	}

	final Block m_mainBlock = new Block(null, null);
	final HashMap<String, Block> m_mapBlocks = new HashMap<String, Block>();
	final HashMap<String, String> m_mapVariables = new HashMap<String, String>();

	public static MiniTemplator buildFromStringContent(String strTemplate) {
		MiniTemplator output = new MiniTemplator();
		Block curr = output.m_mainBlock;
		Matcher m = PATTERN_TAG.matcher(strTemplate);
		int iPos = 0;
		while (m.find()) {
			// Text before each tag becomes a String part, possibly empty; "a${x}b" ends up as
			// parts "a", variable x, "b".
			curr.m_parts.add(strTemplate.substring(iPos, m.start()));
			iPos = m.end();
			if (m.group(3) != null) {
				curr.m_parts.add(new Variable(m.group(3)));
			} else if ("BeginBlock".equals(m.group(1))) {
				Block block = new Block(m.group(2), curr);
				curr.m_parts.add(block);
				// A repeated block name replaces the earlier map entry, so addBlock reaches only
				// the last block of that name.
				output.m_mapBlocks.put(block.m_strName, block);
				curr = block;
			} else if (m.group(2).equals(curr.m_strName)) {
				curr = curr.m_parent;
			} else {
				throw new IllegalArgumentException("unexpected $EndBlock " + m.group(2));
			}
		}
		if (curr != output.m_mainBlock) {
			throw new IllegalArgumentException("missing $EndBlock " + curr.m_strName);
		}
		curr.m_parts.add(strTemplate.substring(iPos));
		return output;
	}

	public void setVariable(String strName, String strValue) {
		m_mapVariables.put(strName, strValue);
	}

	public void setVariable(String strName, int iValue) {
		setVariable(strName, Integer.toString(iValue));
	}

	public void addBlock(String strName) {
		Block block = m_mapBlocks.get(strName);
		if (block == null) {
			throw new IllegalArgumentException("block not defined: " + strName);
		}
		block.m_bufInstances.append(render(block));
	}

	public String generateOutput() {
		return render(m_mainBlock);
	}

	String render(Block block) {
		StringBuilder output = new StringBuilder();
		for (Object part : block.m_parts) {
			if (part instanceof Variable) {
				String strValue = m_mapVariables.get(((Variable) part).m_strName);
				if (strValue != null) {
					output.append(strValue);
				}
			} else if (part instanceof Block) {
				StringBuilder buf = ((Block) part).m_bufInstances;
				output.append(buf);
				// Clearing the buffer makes each added instance appear in only one rendering of
				// the parent.
				buf.setLength(0);
			} else {
				output.append((String) part);
			}
		}
		return output.toString();
	}
}
