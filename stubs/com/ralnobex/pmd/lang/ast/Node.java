/*
 * Stand-in for a node of the Apex parser library's syntax tree: only what this plugin calls.
 */
package com.ralnobex.pmd.lang.ast;

public interface Node {

    int getBeginLine();
}
