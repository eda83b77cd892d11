package GUIs;

import DB.MySQLDatabseHandler;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * The window over one image's TA.db: its tables, the rows of a table or of a typed statement, and
 * the table operations (export the shown rows as CSV, import a CSV or tab file as a table, drop a
 * table). The Run button and Enter in the statement field both run the statement. The handleX
 * methods do nothing and no control calls them.
 */
class DbActionHandler extends JFrame {

    private static final long serialVersionUID = 1L;
    final String dbPath;
    final JComboBox tables = new JComboBox();
    final JTextField query = new JTextField(50), file = new JTextField(28);
    final JTable rows = new JTable();
    final JLabel status = new JLabel(" ");
    final JButton refresh = new JButton("Refresh"), drop = new JButton("Drop the table"), run = new JButton("Run"),
            importTable = new JButton("Import it as a table"), export = new JButton("Export the shown rows to it");
    /**
     * True while listTables refills the combo. The combo fires an action event on each removal and
     * addition, and showChosenTable ignores them until the list is whole.
     */
    private boolean listing = false;

    DbActionHandler(String dbPath) {
        // The title names the folder that holds the TA.db, which is the image's result folder.
        super("TA.db of " + new File(dbPath).getParentFile().getName());
        this.dbPath = dbPath;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Cells are read-only: the model holds the fetched values, so an edit would not reach the
        // database.
        rows.setDefaultEditor(Object.class, null);
        tables.addActionListener(new ShowChosenTableListener(this));
        refresh.addActionListener(new DbActionListenerL(this));
        drop.addActionListener(new DropTableListener(this));
        run.addActionListener(new RunQueryListener(this));
        query.addActionListener(new QueryEnterListener(this));
        importTable.addActionListener(new ImportTableListener(this));
        export.addActionListener(new ExportRowsListener(this));
        JButton choose = new JButton("Choose...");
        choose.addActionListener(e -> {
            JFileChooser fc = new JFileChooser(new File(dbPath).getParentFile());
            if (fc.showDialog(this, "Choose") == JFileChooser.APPROVE_OPTION) file.setText(fc.getSelectedFile().getPath());
        });
        getContentPane().add(TissueAnalyzer.column(
                TissueAnalyzer.row(new JLabel("table"), tables, refresh, drop),
                TissueAnalyzer.row(new JLabel("SQL"), query, run),
                TissueAnalyzer.row(new JLabel("CSV or tab file"), file, choose, importTable, export)), BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(rows), BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);
        setSize(1000, 600);
        // Lists the tables at once; the first one added becomes the combo's choice and is shown.
        listTables(null);
    }

    /** Lists the tables. */
    void refreshTables(ActionEvent e) {
        listTables(null);
    }

    /** Shows the rows of the chosen table. */
    void showChosenTable(ActionEvent e) {
        // listTables calls this itself once the list is complete.
        if (listing) return;
        Object t = tables.getSelectedItem();
        // No table gives an empty model. Backticks in a name are doubled so it stays one quoted
        // identifier, e.g. a`b becomes `a``b`.
        if (t == null) rows.setModel(new DefaultTableModel());
        else show("SELECT * FROM `" + t.toString().replace("`", "``") + "`");
    }

    /** Runs the typed statement and shows its rows; after one that gives none, the chosen table as it is now. */
    void runQuery(ActionEvent e) {
        String sql = query.getText();
        // True when the statement gave rows, which are now shown.
        if (show(sql)) return;
        // The statement may have created or dropped tables. Relisting also shows the chosen table,
        // which overwrites the statement field.
        listTables(null);
        // Puts the typed statement back after the relisting.
        query.setText(sql);
        status.setText("Done: " + sql);
    }

    /** Writes the shown rows to the file as CSV. */
    void exportShownRows(ActionEvent e) {
        File f = chosenFile();
        // chosenFile has already asked for a file in the status line.
        if (f == null) return;
        try {
            writeCsv(rows.getModel(), f);
            status.setText(rows.getRowCount() + " rows written to " + f);
        } catch (IOException ex) {
            status.setText("Could not write " + f + ": " + ex);
        }
    }

    /** Imports the file as a table named after it, and shows it. */
    void importChosenFile(ActionEvent e) {
        File f = chosenFile();
        if (f == null) return;
        try {
            String table = importTable(dbPath, f);
            // Chooses and shows the new table, so the row count below is the imported table's.
            listTables(table);
            status.setText(f.getName() + " imported as the table " + table + " (" + rows.getRowCount() + " rows)");
        } catch (Exception ex) {
            status.setText("Could not import " + f + ": " + ex.getMessage());
        }
    }

    /** Drops the chosen table, once the user confirms it. */
    void dropChosenTable(ActionEvent e) {
        Object t = tables.getSelectedItem();
        if (t == null) return;
        // The confirmation is asked only while the window shows; a hidden window drops the table
        // at once.
        if (isShowing() && JOptionPane.showConfirmDialog(this, "Drop the table " + t + "?", "Drop", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        // Each action opens its own handler and closes it in finally, also on failure.
        MySQLDatabseHandler db = null;
        try {
            db = new MySQLDatabseHandler(dbPath);
            db.dropTable(t.toString());
        } catch (SQLException ex) {
            status.setText(ex.getMessage());
            // On failure the table list stays as it was.
            return;
        } finally {
            close(db);
        }
        listTables(null);
        status.setText("Table " + t + " dropped");
    }

    // unbound: no control calls these
    void handleA(ActionEvent e) { }
    void handleB(ActionEvent e) { }
    void handleC(ActionEvent e) { }
    void handleD(ActionEvent e) { }
    void handleH(ActionEvent e) { }
    void handleK(ActionEvent e) { }
    void handleL(ActionEvent e) { }
    void handleN(ActionEvent e) { }
    void handleP(ActionEvent e) { }
    void handleU(ActionEvent e) { }
    void handleLowerF(ActionEvent e) { }
    void handleLowerH(ActionEvent e) { }
    void handleLowerJ(ActionEvent e) { }
    void handleLowerK(ActionEvent e) { }
    void handleLowerM(ActionEvent e) { }
    void handleLowerN(ActionEvent e) { }
    void handleLowerQ(ActionEvent e) { }
    void handleLowerY(ActionEvent e) { }
    void handleLowerZ(ActionEvent e) { }

    /** Fills the table list, keeping (or choosing) a table, and shows it. */
    private void listTables(Object select) {
        // Read before removeAllItems clears the selection.
        Object chosen = select != null ? select : tables.getSelectedItem();
        listing = true;
        MySQLDatabseHandler db = null;
        try {
            tables.removeAllItems();
            db = new MySQLDatabseHandler(dbPath);
            // Names of the user's tables in alphabetical order, without SQLite's own sqlite_
            // tables; names[0] is the single column.
            ArrayList[] names = db.getColumns(db.executeQueryAndGetResultset("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' ORDER BY name"));
            for (Object t : names[0]) tables.addItem(t);
            // A name no longer listed is not selected, which leaves the first table chosen.
            if (chosen != null) tables.setSelectedItem(chosen);
        } catch (SQLException ex) {
            status.setText(ex.getMessage());
        } finally {
            // Cleared before the showChosenTable below, which would otherwise do nothing.
            listing = false;
            close(db);
        }
        // Runs also after a failed listing, and shows an empty model when no table is chosen.
        showChosenTable(null);
    }

    /** Shows the rows of the statement; false when it gives no rows. */
    private boolean show(String sql) {
        // The field always shows the statement whose rows are below.
        query.setText(sql);
        MySQLDatabseHandler db = null;
        try {
            db = new MySQLDatabseHandler(dbPath);
            ResultSet rs = db.execute(sql);
            // No result set means nothing to show; the caller relists.
            if (rs == null) return false;
            ResultSetMetaData meta = rs.getMetaData();
            String[] names = new String[meta.getColumnCount()];
            for (int i = 0; i < names.length; i++) names[i] = meta.getColumnLabel(i + 1);
            ArrayList[] columns = db.getColumns(rs);
            // The row count comes from the first column; a result with no columns has no rows.
            DefaultTableModel m = new DefaultTableModel(names, names.length == 0 ? 0 : columns[0].size());
            for (int c = 0; c < names.length; c++)
                for (int r = 0; r < columns[c].size(); r++) m.setValueAt(columns[c].get(r), r, c);
            rows.setModel(m);
            status.setText(m.getRowCount() + " rows");
        } catch (SQLException ex) {
            status.setText(ex.getMessage());
        } finally {
            close(db);
        }
        // Also true after an SQL error, so runQuery keeps the error in the status line instead of
        // relisting.
        return true;
    }

    /**
     * Null, with a message, when the file field is blank.
     */
    private File chosenFile() {
        String f = file.getText().trim();
        if (f.isEmpty()) status.setText("Please choose the CSV or tab file first");
        return f.isEmpty() ? null : new File(f);
    }

    /**
     * Close errors are ignored; db is null when opening failed.
     */
    private static void close(MySQLDatabseHandler db) {
        try {
            if (db != null) db.closeDb();
        } catch (SQLException ex) {
            // nothing left to do with it
        }
    }

    /**
     * Imports a CSV or tab-separated file (tab when its first line, the column names, holds one) as
     * the table named after the file, into the TA.db at dbPath. Columns take SQLite's NUMERIC
     * affinity, so numbers are stored as numbers and other values as text. Returns the table name.
     */
    static String importTable(String dbPath, File f) throws IOException, SQLException {
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        if (lines.isEmpty()) throw new IOException(f + " is empty");
        // Only the header line decides: with a tab in it, every line is split on tabs, otherwise
        // on commas.
        char separator = lines.get(0).indexOf('\t') >= 0 ? '\t' : ',';
        ArrayList specs = new ArrayList(), values = new ArrayList();
        // Every column is declared NUMERIC.
        for (String name : split(lines.get(0), separator)) specs.add(new String[]{name, "NUMERIC"});
        for (String line : lines.subList(1, lines.size())) {
            // The fields reach csv2sql joined with tabs; blank lines are skipped.
            if (!line.isEmpty()) values.add(String.join("\t", split(line, separator)));
        }
        // Only the last extension is dropped: cells.v2.csv gives cells.v2, and a name without a
        // dot stays whole.
        String table = f.getName().replaceFirst("\\.[^.]*$", "");
        MySQLDatabseHandler db = new MySQLDatabseHandler(dbPath);
        // The handler is closed even when csv2sql fails.
        try {
            db.csv2sql(table, specs, values);
        } finally {
            db.closeDb();
        }
        return table;
    }

    /** The fields of a line; "..." quotes a field that holds the separator, "" a quote. */
    private static ArrayList<String> split(String line, char separator) {
        // Example with a comma separator: the line "x,y","""" gives two fields, x,y and a single
        // quote character.
        ArrayList<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Inside quotes, a doubled quote is one literal quote.
            if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                field.append('"');
                i++;
            } else if (c == '"') {
                // A lone quote only toggles quoting and is not kept, also in the middle of a
                // field.
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The last field is always added: an empty line gives one empty field, and a trailing
        // separator gives an empty last field.
        fields.add(field.toString());
        return fields;
    }

    /** Writes the model's columns and rows as comma-separated values, quoted where needed. */
    static void writeCsv(TableModel m, File f) throws IOException {
        StringBuilder sb = new StringBuilder();
        // r = -1 writes the header line of column names.
        for (int r = -1; r < m.getRowCount(); r++) {
            for (int c = 0; c < m.getColumnCount(); c++) {
                Object o = r < 0 ? m.getColumnName(c) : m.getValueAt(r, c);
                String s = o == null ? "" : o.toString();
                // A value holding a comma, quote or newline is quoted, with its quotes doubled;
                // this is the form split reads back. Null becomes an empty field.
                if (s.contains(",") || s.contains("\"") || s.contains("\n")) s = "\"" + s.replace("\"", "\"\"") + "\"";
                sb.append(c > 0 ? "," : "").append(s);
            }
            // Every row ends with a newline, including the last one.
            sb.append('\n');
        }
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
