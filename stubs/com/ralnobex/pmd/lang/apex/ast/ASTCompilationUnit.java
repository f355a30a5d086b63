/*
 * Stand-in for the compilation unit of the Apex parser library that this plugin uses: only what the
 * plugin calls. It finds the method declarations of an Apex source and which of them are test
 * methods, and answers XPath 2.0 queries (with Saxon-HE) over a tree of those declarations:
 * MethodDeclaration elements (attributes TestMethod, BeginLine) each holding a MethodDeclarator
 * (attributes Image, the method's name, and BeginLine).
 */
package com.ralnobex.pmd.lang.apex.ast;

import com.ralnobex.pmd.lang.ast.Node;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

public class ASTCompilationUnit {

    private static final Processor PROCESSOR = new Processor(false);
    private static final Pattern COMMENT_OR_STRING = Pattern.compile("//[^\n]*|/\\*(?s:.*?)\\*/|'(?:\\\\.|[^'\\\\\n])*'");
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*|\\S");
    // Words that stand before "(" without declaring a method
    private static final Set<String> NOT_DECLARATIONS = new HashSet<>(Arrays.asList(
            "if", "else", "for", "while", "do", "catch", "switch", "when", "return", "new", "throw", "on"));

    private final List<String> tokens = new ArrayList<>();
    private final List<Integer> lines = new ArrayList<>();
    private final StringBuilder xml = new StringBuilder("<CompilationUnit>");
    private boolean containsTestMethods;
    private XdmNode tree;

    public ASTCompilationUnit(String source) {
        tokenize(blankCommentsAndStrings(source));
        for (int i = 1; i + 1 < tokens.size(); i++) {
            if (isDeclaration(i)) {
                boolean test = hasTestModifier(i);
                containsTestMethods |= test;
                xml.append("<MethodDeclaration TestMethod=\"").append(test).append("\" BeginLine=\"").append(lines.get(i))
                        .append("\"><MethodDeclarator Image=\"").append(tokens.get(i)).append("\" BeginLine=\"")
                        .append(lines.get(i)).append("\"/></MethodDeclaration>");
            }
        }
        xml.append("</CompilationUnit>");
    }

    public boolean isContainsTestMethods() {
        return containsTestMethods;
    }

    /**
     * Returns the first node that the XPath selects, or null when it selects none.
     */
    public Node getFirstChildNodeWithXPath(String xpath) {
        try {
            if (tree == null) {
                tree = PROCESSOR.newDocumentBuilder().build(new StreamSource(new StringReader(xml.toString())));
            }
            XdmItem item = PROCESSOR.newXPathCompiler().evaluateSingle(xpath, tree);
            if (item == null) {
                return null;
            }
            int line = Integer.parseInt(((XdmNode) item).getAttributeValue(new QName("BeginLine")));
            return () -> line;
        } catch (SaxonApiException e) {
            throw new IllegalArgumentException("Invalid XPath: " + xpath, e);
        }
    }

    /**
     * Comments and string literals become blanks, newlines kept, so that lines still count right.
     */
    private static String blankCommentsAndStrings(String source) {
        StringBuilder sb = new StringBuilder(source);
        Matcher m = COMMENT_OR_STRING.matcher(source);
        while (m.find()) {
            for (int i = m.start(); i < m.end(); i++) {
                if (sb.charAt(i) != '\n') {
                    sb.setCharAt(i, ' ');
                }
            }
        }
        return sb.toString();
    }

    private void tokenize(String source) {
        Matcher m = TOKEN.matcher(source);
        int line = 1;
        int last = 0;
        while (m.find()) {
            for (int i = last; i < m.start(); i++) {
                if (source.charAt(i) == '\n') {
                    line++;
                }
            }
            last = m.start();
            tokens.add(m.group());
            lines.add(line);
        }
    }

    private boolean isWord(int i) {
        return Character.isJavaIdentifierStart(tokens.get(i).charAt(0))
                && !NOT_DECLARATIONS.contains(tokens.get(i).toLowerCase());
    }

    /**
     * A name followed by "(", after a type (a word, or a generic or array type's closing bracket),
     * whose parameter list is followed by a body.
     */
    private boolean isDeclaration(int i) {
        String before = tokens.get(i - 1);
        if (!isWord(i) || !"(".equals(tokens.get(i + 1)) || !(isWord(i - 1) || ">".equals(before) || "]".equals(before))) {
            return false;
        }
        int depth = 0;
        for (int j = i + 1; j < tokens.size(); j++) {
            if ("(".equals(tokens.get(j))) {
                depth++;
            } else if (")".equals(tokens.get(j)) && --depth == 0) {
                return j + 1 < tokens.size() && "{".equals(tokens.get(j + 1));
            }
        }
        return false;
    }

    /**
     * Looks back over the declaration's modifiers and annotations, to the end of the statement or
     * block before it, for @isTest or testMethod.
     */
    private boolean hasTestModifier(int i) {
        for (int j = i - 1; j >= 0 && !"{};".contains(tokens.get(j)); j--) {
            String t = tokens.get(j);
            if ("testMethod".equalsIgnoreCase(t) || ("isTest".equalsIgnoreCase(t) && j > 0 && "@".equals(tokens.get(j - 1)))) {
                return true;
            }
        }
        return false;
    }
}
