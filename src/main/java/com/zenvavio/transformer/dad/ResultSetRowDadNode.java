/*
 * Presents the rows of a SqlAutoQuery as a virtual element node that is optional and repeats
 * without bound, named after the query's root object, whose children in sequence are the column
 * specs of the query's result columns. One content object is created with the node and returned
 * for every request, while DOM child lookup data is built from it lazily on the first
 * getDomChildren or buildRunTime call. The namespace comes from the query's unqualified message
 * definition group when one exists, otherwise from the superclass.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;

/**
 * ResultSetRowDadNode is a virtual DadNode representing
 * a row returned by a SqlAutoQuery.
 */

public class ResultSetRowDadNode extends VirtualDadNodeAdapter {

	private SqlAutoQuery _sqlAutoQuery;

	// re-useable
	private ComplexContentInterface _complex = new ResultSetComplex();

	/**
	 * Null until buildDomChildren runs; both lazy entry points test for null, so the data is built
	 * on first need and then reused.
	 */
	private DomChildren d_domChildren;

	ResultSetRowDadNode(SqlAutoQuery sqlAutoQuery) {
		_sqlAutoQuery = sqlAutoQuery;
	}

	@Override
	public Project getProject() {
		return _sqlAutoQuery.getProject();
	}

	@Override
	public Name getName() {
		return _sqlAutoQuery.getRootObject().getName();
	}

	/**
	 * Zero minimum and unbounded maximum let a result set yield any number of rows, including
	 * none.
	 */
	@Override
	public Occurrence getMinOccurs() {
		return Occurrence.OCCURS_ZERO;
	}

	@Override
	public Occurrence getMaxOccurs() {
		return Occurrence.OCCURS_UNBOUNDED;
	}

	@Override
	public DadNode getParentDadNode() {
		return null;
	}

	@Override
	public Object getDomChildren(
		String namespaceURI,
		String localName,
		String parentsNamespaceURI) {
		if (d_domChildren == null)
			buildDomChildren();
		return d_domChildren.getDomChildren(namespaceURI, localName, parentsNamespaceURI);
	}


	/**
	 * Build DOM children data.
	 */
	private void buildDomChildren() {

		if (_complex == null)
			d_domChildren = DomChildren.EMPTY;
		else {
			d_domChildren = new DomChildren();
			d_domChildren.build(null, _complex);
		}
	}

	/**
	 * Uses the same null check as getDomChildren, so calling both in either order builds the data
	 * only once.
	 */
	void buildRunTime()
		throws ConfigFileStructureException, ConfigFileContentException {

		if (d_domChildren == null)
			buildDomChildren();
	}
	
	@Override
	public String getNamespaceURI() {
		MessageDefinitionGroup mdg = getDefiningGroup();
		if (mdg != null)
			return mdg.getTargetNamespace();
		else
			return super.getNamespaceURI();
	}

	/**
	 * The usage argument is ignored, so runtime and component views get the same content instance.
	 */
	@Override
	public ComplexContentInterface dgetComplexContent(short usage) {
		return _complex;
	}

	@Override
	public MessageDefinitionGroup getDefiningGroup() {
		// Null here when the query has no definition group, which makes getNamespaceURI fall back
		// to the superclass value.
		DefinitionGroup dg = DefinitionGroup.getGroupForObject(_sqlAutoQuery);
		if (dg != null)
			return dg.getUnqualifiedMDG(_sqlAutoQuery);
		return null;
	}

	@Override
	public ConfigObject getDefiningConfigObject() {
		return _sqlAutoQuery;
	}

	@Override
	public int getSchemaEquivalentAsInt() {
		return SchemaEquivalent.ELEMENT;
	}

	//============================================================

	private class ResultSetComplex extends VirtualComplexContentAdapter {

		@Override
		public Compositor dgetCompositor() {
			return Compositor.SEQUENCE_COMPOSITOR;
		}

		/**
		 * Count and children are read from the query on every call, so they follow its current
		 * result columns.
		 */
		@Override
		public int dgetChildCount() {
			return _sqlAutoQuery.getSqlAutoResultColumnCount();
		}

		@Override
		public int dgetIndexOfChild(Object aChild) {

			// Scanning from the end returns the highest index if the same spec object appears more
			// than once.
			for (int i = _sqlAutoQuery.getSqlAutoResultColumnCount() - 1;
				i >= 0;
				i--)
				if (aChild
					== _sqlAutoQuery.getSqlAutoResultColumn(i).getColumnSpec())
					return i;
			return -1;
		}

		@Override
		public DadNode dgetChild(int index) {
			return _sqlAutoQuery
				.getSqlAutoResultColumn(index)
				.getColumnSpec();
		}

		/**
		 * note the child of the last column with this name will be produced.
		 * 
		 * A case occurs where two columns have the same name,
		 * e.g. select employeeid, employeeid, employeeid from sqlautoquerytest
		 * order by employeeid.
		 */
		@Override
		public DadNode dgetChildOfName(String name) {

			// With columns employeeid at indexes 0, 1 and 2, the backward loop meets index 2 first
			// and returns that column.
			for (int i = _sqlAutoQuery.getSqlAutoResultColumnCount() - 1;
				i >= 0;
				i--) {
				SqlColumnSpec col =
					_sqlAutoQuery.getSqlAutoResultColumn(i).getColumnSpec();
				if (col.getName().strequals(name))
					return col;
			}
			return null;
		}

		/**
		 * note the index returned is of the last column with this name,
		 * e.g. select employeeid, employeeid,
		 * employeeid from sqlautoquerytest order by employeeid.
		 */
		@Override
		public int rgetChildIndexForName(String name) {

			for (int i = _sqlAutoQuery.getSqlAutoResultColumnCount() - 1;
				i >= 0;
				i--) {
				SqlColumnSpec col =
					_sqlAutoQuery.getSqlAutoResultColumn(i).getColumnSpec();
				if (col.getName().strequals(name))
					return i;
			}
			return -1;
		}
	}
}
