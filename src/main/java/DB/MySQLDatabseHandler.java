package DB;

import obfuscated.CellNematic;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Handler of an image's TA.db: an embedded SQLite file (one connection per handler, the file is
 * created when missing). Table names are case-insensitive, so "Cells" reads the table "cells".
 */
public class MySQLDatabseHandler
{
	Connection connection;
	// statements behind the result sets handed out; closed with the database
	ArrayList<Statement> openStatements = new ArrayList<Statement>();

	public MySQLDatabseHandler(String dbFilePath) throws SQLException
	{
		// If no SQLite JDBC driver is on the class path, getConnection throws SQLException.
		connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilePath);
	}

	/**
	 * Closes the open statements and the connection; a second call does nothing.
	 */
	public void closeDb() throws SQLException
	{
		if (connection == null) return;
		try
		{
			// If a statement fails to close, the loop stops, but the finally below still closes
			// the connection.
			for (Statement st : openStatements) st.close();
			openStatements.clear();
		}
		finally
		{
			// The field is cleared before close, so the handler counts as closed even when close
			// fails, and a later call returns at once.
			Connection c = connection;
			connection = null;
			c.close();
		}
	}

	public boolean containsTable(String table) throws SQLException
	{
		// Views count as tables here. NOCASE matches the name in any case.
		PreparedStatement st = connection.prepareStatement("SELECT 1 FROM sqlite_master WHERE type IN ('table','view') AND name = ? COLLATE NOCASE");
		try
		{
			st.setString(1, table);
			return st.executeQuery().next();
		}
		finally
		{
			st.close();
		}
	}

	/**
	 * The result set stays open until the caller closes it or the database is closed.
	 */
	public ResultSet executeQueryAndGetResultset(String sql) throws SQLException
	{
		Statement st = connection.createStatement();
		// The statement is kept so that closeDb can close it. The list grows with every query
		// until then.
		openStatements.add(st);
		return st.executeQuery(sql);
	}

	/**
	 * Runs one statement as it is typed: its rows, or null when it gives none (e.g. an UPDATE).
	 */
	public ResultSet execute(String sql) throws SQLException
	{
		Statement st = connection.createStatement();
		openStatements.add(st);
		return st.execute(sql) ? st.getResultSet() : null;
	}

	public void dropTable(String table) throws SQLException
	{
		// This fails when the table is missing. The statement stays open until closeDb.
		execute("DROP TABLE " + quote(table));
	}

	/**
	 * One list per column of the result set, all rows.
	 */
	public ArrayList[] getColumns(ResultSet rs) throws SQLException
	{
		int n = rs.getMetaData().getColumnCount();
		ArrayList[] columns = new ArrayList[n];
		for (int i = 0; i < n; i++) columns[i] = new ArrayList();
		while (rs.next())
		{
			// getObject is 1-based, hence i + 1. Values keep the Java type the driver gives them.
			for (int i = 0; i < n; i++) columns[i].add(rs.getObject(i + 1));
		}
		return columns;
	}

	/**
	 * One list per requested column, in that order; null when the table has no rows (callers skip
	 * such a frame).
	 */
	public ArrayList[] getColumns(String table, String... columns) throws SQLException
	{
		return selectColumns("SELECT " + columnList(columns) + " FROM " + quote(table));
	}

	/**
	 * As getColumns, for the rows matching the given SQL condition (passed as it is).
	 */
	public ArrayList[] getColumnsWhere(String table, String whereClause, String... columns) throws SQLException
	{
		return selectColumns("SELECT " + columnList(columns) + " FROM " + quote(table) + " WHERE " + whereClause);
	}

	ArrayList[] selectColumns(String sql) throws SQLException
	{
		Statement st = connection.createStatement();
		try
		{
			// getColumns reads every row. Closing the statement also closes its result set.
			ArrayList[] columns = getColumns(st.executeQuery(sql));
			// All columns have one entry per row, so checking the first column is enough.
			return columns.length == 0 || columns[0].isEmpty() ? null : columns;
		}
		finally
		{
			st.close();
		}
	}

	/**
	 * The 1-based positions of the named columns in the result set.
	 */
	public int[] getPosOfCols(ResultSet rs, String... names) throws SQLException
	{
		int[] positions = new int[names.length];
		// findColumn throws SQLException for a name the result set lacks.
		for (int i = 0; i < names.length; i++) positions[i] = rs.findColumn(names[i]);
		return positions;
	}

	/**
	 * A list per given column (all remaining rows); numbers become Double, other values are kept.
	 */
	public ArrayList getColumnsAsCastedArray(ResultSet rs, int[] cols) throws SQLException
	{
		ArrayList result = new ArrayList();
		for (int i = 0; i < cols.length; i++) result.add(new ArrayList());
		while (rs.next())
		{
			for (int i = 0; i < cols.length; i++)
			{
				// cols holds 1-based positions, as getPosOfCols returns them. Integers become
				// Double too, so callers can cast every number the same way.
				Object o = rs.getObject(cols[i]);
				((ArrayList) result.get(i)).add(o instanceof Number ? Double.valueOf(((Number) o).doubleValue()) : o);
			}
		}
		return result;
	}

	public ArrayList<Point2D.Double> convertDoubleToPoint2D(ArrayList<Double> xs, ArrayList<Double> ys)
	{
		ArrayList<Point2D.Double> points = new ArrayList<Point2D.Double>();
		// ys must have at least as many entries as xs.
		for (int i = 0; i < xs.size(); i++) points.add(new Point2D.Double(xs.get(i), ys.get(i)));
		return points;
	}

	public ArrayList toArrayListDouble(ArrayList[] columns, int col)
	{
		ArrayList values = new ArrayList();
		for (Object o : columns[col]) values.add(Double.valueOf(number(o).doubleValue()));
		return values;
	}

	public ArrayList toArrayListInteger(ArrayList[] columns, int col)
	{
		ArrayList values = new ArrayList();
		// intValue truncates, so 2.7 becomes 2.
		for (Object o : columns[col]) values.add(Integer.valueOf(number(o).intValue()));
		return values;
	}

	/**
	 * Flags are stored as the text 'true'/'false'; 1/0 are read as well.
	 */
	public ArrayList toArrayListBoolean(ArrayList[] columns, int col)
	{
		ArrayList values = new ArrayList();
		// For example, "TRUE " reads as true, 2 reads as true, and "yes" reads as false.
		for (Object o : columns[col]) values.add(Boolean.valueOf(o instanceof Number ? ((Number) o).intValue() != 0 : Boolean.parseBoolean(String.valueOf(o).trim())));
		return values;
	}

	public ArrayList toArrayListPoint(ArrayList[] columns, int colX, int colY)
	{
		ArrayList points = new ArrayList();
		// Coordinates are truncated toward zero, so (3.9, -1.5) becomes (3, -1).
		for (int i = 0; i < columns[colX].size(); i++) points.add(new Point(number(columns[colX].get(i)).intValue(), number(columns[colY].get(i)).intValue()));
		return points;
	}

	public ArrayList toArrayListPoint2D(ArrayList[] columns, int colX, int colY)
	{
		ArrayList points = new ArrayList();
		for (int i = 0; i < columns[colX].size(); i++) points.add(new Point2D.Double(number(columns[colX].get(i)).doubleValue(), number(columns[colY].get(i)).doubleValue()));
		return points;
	}

	/**
	 * One CellNematic per row: centred on the columns (colX, colY), oriented by the nematic
	 * components in the columns (colNematic1, colNematic2).
	 */
	public ArrayList toArrayListNematic(ArrayList[] columns, int colNematic1, int colNematic2, int colX, int colY)
	{
		ArrayList nematics = new ArrayList();
		// Rows are counted by colNematic1. The other three columns need at least as many entries.
		for (int i = 0; i < columns[colNematic1].size(); i++)
		{
			CellNematic nematic = new CellNematic(number(columns[colX].get(i)).doubleValue(), number(columns[colY].get(i)).doubleValue());
			nematic.setNematic(number(columns[colNematic1].get(i)).doubleValue(), number(columns[colNematic2].get(i)).doubleValue());
			nematics.add(nematic);
		}
		return nematics;
	}

	static Number number(Object o)
	{
		// A null cell becomes the text "null", which throws NumberFormatException, as any
		// non-numeric text does.
		return o instanceof Number ? (Number) o : Double.valueOf(String.valueOf(o).trim());
	}

	/**
	 * Replaces the table by the given rows (each an ArrayList of values in the key order of
	 * colNameToTypeCode); the table is created even when there are no rows. Type code 0 is INTEGER,
	 * the only code the program uses.
	 */
	public void arrayListObjects2SQLWithType2(String table, ArrayList rows, LinkedHashMap colNameToTypeCode) throws SQLException
	{
		ArrayList<String[]> specs = new ArrayList<String[]>();
		for (Iterator it = colNameToTypeCode.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			// All codes are checked before anything is written, so an unknown code leaves the
			// table as it was.
			if (!Integer.valueOf(0).equals(e.getValue())) throw new SQLException("unknown column type code " + e.getValue() + " for " + e.getKey());
			specs.add(new String[] { (String) e.getKey(), "INTEGER" });
		}
		ArrayList<Object[]> values = new ArrayList<Object[]>();
		for (Object row : rows) values.add(((ArrayList) row).toArray());
		writeRows(table, specs, values, true);
	}

	/**
	 * Writes tab-separated rows into the table: creates it when missing, adds the columns it lacks
	 * (columnSpecs holds {name, SQL type} pairs, see ColumnSpec.create) and replaces its rows, so a
	 * rerun does not double them.
	 */
	public void csv2sql(String table, ArrayList columnSpecs, ArrayList tabSeparatedRows) throws SQLException
	{
		ArrayList<Object[]> values = new ArrayList<Object[]>();
		// The -1 limit keeps empty trailing fields, so "1\t\t" gives three values, two of them
		// empty strings.
		for (Object row : tabSeparatedRows) values.add(((String) row).split("\t", -1));
		writeRows(table, (ArrayList<String[]>) columnSpecs, values, false);
	}

	void writeRows(String table, ArrayList<String[]> specs, ArrayList<Object[]> rows, boolean dropTable) throws SQLException
	{
		String[] names = new String[specs.size()];
		String definitions = "";
		for (int i = 0; i < names.length; i++)
		{
			names[i] = specs.get(i)[0];
			definitions += (i > 0 ? ", " : "") + quote(names[i]) + " " + specs.get(i)[1];
		}
		// The drop, create, alter, delete and inserts form one transaction, so a failure leaves
		// the old table. The caller's auto-commit setting is restored in the finally.
		boolean autoCommit = connection.getAutoCommit();
		connection.setAutoCommit(false);
		Statement st = connection.createStatement();
		try
		{
			if (dropTable) st.executeUpdate("DROP TABLE IF EXISTS " + quote(table));
			// When dropTable is false, an existing table keeps its columns and their types. Only
			// the missing columns are added below.
			st.executeUpdate("CREATE TABLE IF NOT EXISTS " + quote(table) + " (" + definitions + ")");
			HashSet<String> existing = new HashSet<String>();
			ResultSet info = st.executeQuery("PRAGMA table_info(" + quote(table) + ")");
			while (info.next()) existing.add(info.getString("name").toLowerCase());
			info.close();
			for (String[] spec : specs)
			{
				if (!existing.contains(spec[0].toLowerCase())) st.executeUpdate("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(spec[0]) + " " + spec[1]);
			}
			st.executeUpdate("DELETE FROM " + quote(table));
			String marks = "";
			for (int i = 0; i < names.length; i++) marks += (i > 0 ? ", " : "") + "?";
			// Columns of an existing table that are not in specs get NULL or their default in the
			// new rows.
			PreparedStatement insert = connection.prepareStatement("INSERT INTO " + quote(table) + " (" + columnList(names) + ") VALUES (" + marks + ")");
			try
			{
				for (Object[] row : rows)
				{
					// A short row gets NULL in its missing columns. Values beyond the named
					// columns are ignored.
					for (int i = 0; i < names.length; i++) insert.setObject(i + 1, i < row.length ? row[i] : null);
					insert.addBatch();
				}
				insert.executeBatch();
			}
			finally
			{
				insert.close();
			}
			connection.commit();
		}
		catch (SQLException e)
		{
			// The rollback also undoes the drop and the delete, since they ran in the same
			// transaction.
			connection.rollback();
			throw e;
		}
		finally
		{
			st.close();
			connection.setAutoCommit(autoCommit);
		}
	}

	/**
	 * Writes the rows of the query as comma-separated values. withHeader adds the column names as
	 * the first line; overwrite=false appends to an existing file. IO errors come as SQLException,
	 * the only exception the callers catch.
	 */
	public void exportSQLCommand2csv(String sql, String csvPath, boolean withHeader, boolean overwrite) throws SQLException
	{
		Statement st = connection.createStatement();
		PrintWriter out = null;
		try
		{
			ResultSet rs = st.executeQuery(sql);
			ResultSetMetaData meta = rs.getMetaData();
			int n = meta.getColumnCount();
			// When overwrite is false the file is opened for appending, and withHeader then writes
			// the header again in the middle of the file.
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(csvPath, !overwrite), StandardCharsets.UTF_8));
			if (withHeader)
			{
				for (int i = 1; i <= n; i++) out.print((i > 1 ? "," : "") + csvField(meta.getColumnName(i)));
				// Lines end with "\n" on every system.
				out.print("\n");
			}
			while (rs.next())
			{
				for (int i = 1; i <= n; i++)
				{
					Object o = rs.getObject(i);
					// NULL becomes an empty field, which cannot be told apart from empty text.
					out.print((i > 1 ? "," : "") + (o == null ? "" : csvField(o.toString())));
				}
				out.print("\n");
			}
			// PrintWriter hides IO errors, so checkError is the only sign of a failed write.
			if (out.checkError()) throw new SQLException("could not write " + csvPath);
		}
		catch (IOException e)
		{
			throw new SQLException("could not write " + csvPath, e);
		}
		finally
		{
			if (out != null) out.close();
			st.close();
		}
	}

	static String csvField(String s)
	{
		// For example, the value a"b,c is written as "a""b,c".
		if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) return s;
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}

	static String columnList(String[] columns)
	{
		String list = "";
		for (int i = 0; i < columns.length; i++) list += (i > 0 ? ", " : "") + quote(columns[i]);
		return list;
	}

	/**
	 * Table and column names cannot be SQL parameters, so they are written as quoted identifiers;
	 * backquotes, because SQLite reads an unknown "name" as a text value instead of failing.
	 */
	static String quote(String identifier)
	{
		// A backquote inside the name is doubled, so a`b becomes `a``b`.
		return "`" + identifier.replace("`", "``") + "`";
	}
}
