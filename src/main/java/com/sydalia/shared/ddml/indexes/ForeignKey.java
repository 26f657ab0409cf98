/*
 * Parses one foreign-key-definition element that belongs to a mother table, validates its
 * attributes, and builds ALTER TABLE statements that add or drop the constraint. The constructor
 * resets state and runs validate, which calls the attribute setters in a fixed order. The
 * referenced table comes first because it yields the shortcut that the name check embeds; the
 * name, column pairs and delete and update rules follow; the rename flag comes before the old name
 * it governs. Each failed check logs an error and clears the inherited valid flag instead of
 * throwing, so callers should check validity before generating DDL.
 */
package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.ParametersLoader;
import com.sydalia.shared.ddml.tables.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.jdom.Element;
import org.jdom.JDOMException;

public class ForeignKey extends DatabaseEntity {
    /**
     * Constraint name, stored even when the naming check later rejects it.
     */
    protected String name;
    protected Table motherTable;
    /**
     * Referenced table name exactly as given in the ref-table attribute.
     */
    protected String refTable;
    /**
     * Four-character code taken from the referenced table name and embedded by setName in the
     * expected constraint name; it stays null if ref-table is missing or fails its pattern.
     */
    protected String refTableShortcut;
    /**
     * Holds the on-delete rule only when it is CASCADE or NO ACTION; otherwise it stays null.
     */
    protected String onDelete;
    protected String onUpdate;
    /**
     * Pairs of referencing and referenced columns in attribute order; both DDL column loops walk
     * it in this order.
     */
    protected ArrayList<RefColumn> columns;

    /**
     * Taken from the change-name attribute; when true, old-name becomes mandatory.
     */
    protected boolean isChangedName = false;

    private String oldName;

    protected static final String foreignKeyS = "foreign-key-definition";
    protected static final String nameS = "name";
    protected static final String refTableS = "ref-table";
    protected static final String onDeleteS = "on-delete";
    protected static final String onUpdateS = "on-update";
    protected static final String refColumnsS = "ref-columns";
    /**
     * Rule values are compared case-insensitively, so cascade and Cascade are accepted too.
     */
    protected static final String cascadeS = "CASCADE";
    protected static final String noActionS = "NO ACTION";

    public static final String changeNameS = "change-name";
    public static final String oldNameS = "old-name";



    /**
     * Fields start in their empty state because each setter assigns only on success, so a rejected
     * attribute leaves its field null and nameValidity false.
     */
    public ForeignKey(Element inputForeignKey, Table inputMotherTable) throws JDOMException {
        super(inputForeignKey);
        motherTable = inputMotherTable;
        nameValidity = false;
        refTableShortcut = null;
        refTable = null;
        onDelete = null;
        onUpdate = null;
        columns = new ArrayList<RefColumn>();

        validate(inputForeignKey);
    }

    @Override
    protected void validate(Element foreignKey) throws JDOMException {
        // A wrong tag name is logged, but validation goes on, so every other problem in the
        // element is reported as well.
        if (!foreignKey.getName().equalsIgnoreCase(foreignKeyS)) {
            DdmlLogger.println("Error: Encountered invalid tag: <" +
                foreignKey.getName() + ">. Expected: <" + foreignKeyS + "> tag.");
            valid = false;
        }
        super.validateEntity(foreignKey);

        // This must precede setName, because the name pattern embeds refTableShortcut, which
        // setRefTable fills in.
        setRefTable(foreignKey.getAttributeValue(refTableS));
        setName(foreignKey.getAttributeValue(nameS));
        // This runs after setName so that its error messages can include the constraint name.
        setRefColumns(foreignKey.getAttributeValue(refColumnsS));
        setOnDelete(foreignKey.getAttributeValue(onDeleteS));
        setOnUpdate(foreignKey.getAttributeValue(onUpdateS));
        // This must precede setOldName, which consults isChangedName.
        setIsChangedName(foreignKey.getAttributeValue(changeNameS));
        setOldName(foreignKey.getAttributeValue(oldNameS));

        // The element carries only attributes; any child element marks it invalid.
        if (foreignKey.getChildren().size() > 0) {
            DdmlLogger.println("Error: <foreign-key-definition> tag should not have children.");
            valid = false;
        }
    }

    private void setOldName(String oldName) {
        // old-name is optional unless change-name was true; for example, change-name true with no
        // old-name is an error, while both absent is fine.
        if (null == oldName) {
            if (isChangedName) {
                DdmlLogger.println("Must supply old-name attribute if you change table name");
                valid = false;
            }
            return;
        }

        this.oldName = oldName;

    }

    private void setIsChangedName(String attributeValue) {
        // Without the attribute, isChangedName keeps its default of false.
        if (attributeValue != null)
            isChangedName = BooleanUtil.convertBooleanStringToBoolean(attributeValue);
    }

    @Override
    protected List<String> getValidAttributesNames() {
        // Extends the inherited list of accepted attribute names with every attribute this element
        // reads.
        List<String> addValidAttribute = super.getValidAttributesNames();
        addValidAttribute.add(foreignKeyS);
        addValidAttribute.add(nameS);
        addValidAttribute.add(refTableS);
        addValidAttribute.add(onDeleteS);
        addValidAttribute.add(onUpdateS);
        addValidAttribute.add(refColumnsS);
        addValidAttribute.add(oldNameS);
        addValidAttribute.add(changeNameS);
        return addValidAttribute;
    }

    private void setRefTable(String inputRefTable) {
        if (inputRefTable == null) {
            DdmlLogger.println("Error: Missing ref-table attribute in <" + refTableS + "> tag.");
            valid = false;
            return;
        }

        RE refTableNameRegExp = null;
        refTable = inputRefTable;
        //Verify that the referenced table name is PS_ or PW_ and a 4-character code followed by _ and 2 to 22 characters (upper case letters, digits or underscore)
        if(ParametersLoader.getInstance().shouldUseRE()) {
            try {
                // Group 1 captures the table code; for PS_ABCD_ORDERS the shortcut becomes ABCD.
                refTableNameRegExp = new RE("^P[S|W]_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,22})$");
                if (!refTableNameRegExp.match(refTable)) {
                    DdmlLogger.println("Error: Invalid table name: \"" + refTable + "\" found in the " +
                        refTableS + " attribute value.");
                    valid = false;
                    refTableNameRegExp = null;
                    return;
                }
                refTableShortcut = refTableNameRegExp.getParen(1);
            }
            catch (RESyntaxException e) {
                e.printStackTrace();
            }
        }
        else // if not using regular expressions
        {
            // Without pattern checks, the shortcut is the first five characters, with no format
            // check; a name shorter than five characters throws StringIndexOutOfBoundsException.
            refTableShortcut = refTable.substring(0,5);
        }

        refTableNameRegExp = null;

    }

    protected void setName(String inputName) {
        if(inputName == null) {
            DdmlLogger.println("Error: Missing name attribute in <" +
                foreignKeyS + "> tag.");
            valid = false;
            return;
        }

        RE foreignKeyNameRegExp = null;
        // The name is stored before the check, so getName and error messages return it even when
        // it is rejected.
        name = inputName;

        //Verify that the foreignKey name has the regular convention and that its main table code and its referenced table code is coherent with the mother table name and ref table name
        if(ParametersLoader.getInstance().shouldUseRE()) {
            try {
                // The expected name is built from both table codes: with mother shortcut ABCD and
                // referenced shortcut EFGH, FK_ABCD_EFGH_01 matches, while FK_ABCD_WXYZ_01 fails.
                foreignKeyNameRegExp = new RE("^FK_" + motherTable.getShortcut() + "_" + refTableShortcut +
                "_([A-Z|0-9|_]{1,5})$");
                if(!foreignKeyNameRegExp.match(name)) {
                    DdmlLogger.println("Error: Foreign key name " + name + " is invalid.");
                    valid = false;
                    foreignKeyNameRegExp = null;
                    return;
                }
            }
            catch (RESyntaxException e) {
                e.printStackTrace();
            }
            foreignKeyNameRegExp = null;
        }

        // nameValidity is also set when pattern checks are disabled, so then any non-null name
        // passes.
        nameValidity = true;
    }

    private void setOnDelete(String inputOnDelete) {
        // on-delete is mandatory and, unlike on-update, must be present; the accepted value is
        // stored with its original letter case.
        if ( inputOnDelete == null ) {
            DdmlLogger.println("Error: Missing on-delete attribute in <" +
                onDeleteS + "> tag.");
            valid = false;
            return;
        }
        else if (!(inputOnDelete.equalsIgnoreCase(cascadeS) ||
                inputOnDelete.equalsIgnoreCase(noActionS))) {
            DdmlLogger.println("Error: Encounter invalid on-delete attribute value: \"" +
                inputOnDelete + "\"." + " Expected: \"" + cascadeS + "\" or \"" + noActionS + "\".");
            valid = false;
        }
        else onDelete = inputOnDelete;
    }

    private void setOnUpdate(String inputOnUpdate) {        
        // on-update is optional; when it is absent, onUpdate stays null and no ON UPDATE clause is
        // generated.
        if (inputOnUpdate == null) {
            return;
        }
        else if (!(inputOnUpdate.equalsIgnoreCase(cascadeS) ||
                inputOnUpdate.equalsIgnoreCase(noActionS))) {
            DdmlLogger.println("Error: Encounter invalid on-update attribute value: \"" +
                inputOnUpdate + "\"." + " Expected: \"" + cascadeS + "\" or \"" + noActionS + "\".");
            valid = false;
        }
        else onUpdate = inputOnUpdate;
    }

    private void setRefColumns(String inputRefColumns) {
        if(inputRefColumns == null) {
            DdmlLogger.println("Error: Missing ref-columns attribute in <" + foreignKeyS + "> tag.");
            valid = false;
            return;
        }
        // Tokens are split on whitespace and consumed in pairs: first a referencing column of the
        // mother table, then the referenced column. For example, "A_ID ID B_ID CODE" yields two
        // pairs, while "A_ID ID B_ID" fails on its last token.
        StringTokenizer st = new StringTokenizer(inputRefColumns);

        while (st.hasMoreTokens()) {
            String referencingColumnName = st.nextToken();
            // Only the referencing side is checked against the mother table; referenced names are
            // taken as written. Parsing stops at the first error and keeps the pairs already
            // added.
            if (!columnExists(referencingColumnName)) {
                DdmlLogger.println("Error: The column " + referencingColumnName + " of foreign key " +
                    name + " does not exist in the table.");
                valid = false;
                return;
            }
            else if (!st.hasMoreTokens()) {
                DdmlLogger.println("Error: Reached the end of the " + refColumnsS + " attribute value of the \"" + getName() + "\" foreign key while expected the referred column name.");
                valid = false;
                return;
            }
            String referencedColumnName = st.nextToken();
            columns.add(new RefColumn(referencingColumnName, referencedColumnName));
        }
    }

    private boolean columnExists(String inputColumnName) {
        // Linear scan of the mother table's columns with case-sensitive equals.
        for (int currentColumn = 0; currentColumn < motherTable.getColumnsNumber(); currentColumn++) {
            if (motherTable.getColumn(currentColumn).getName().equals(inputColumnName)) return true;
        }
        return false;
    }

    public String getName() {
        return name;
    }

    /**
     * Expects onDelete to be non-null, which setOnDelete ensures only for a valid element. For
     * Oracle, a NO ACTION rule yields no clause at all; other DBMSs get it spelled out.
     */
    protected String getDBMSSpecificOnDelete(String dbms, String version) {
        if (onDelete.equalsIgnoreCase(cascadeS)) return " ON DELETE CASCADE";
        else if (onDelete.equalsIgnoreCase(noActionS)) {
            if (dbms.equalsIgnoreCase("oracle")) return "";
            else return " ON DELETE NO ACTION";
        }
        else return "";
    }

    protected String getDBMSSpecificOnUpdate(String dbms, String version) {
        // A null onUpdate means the attribute was absent, so no clause is emitted.
        if (null == onUpdate) {
          return "";
        } else if (onUpdate.equalsIgnoreCase(cascadeS)) return " ON UPDATE CASCADE";
        else if (onUpdate.equalsIgnoreCase(noActionS)) {
            if (dbms.equalsIgnoreCase("oracle")) return "";
            else return " ON UPDATE NO ACTION";
        }
        else return "";

    }

    public String getDBMSSpecificDDL(String dbms, String version, String delimiter, String indentation,
                                     boolean inScript, String tableName, boolean externalTable,
                                     String installationType) {

        // An entity tied to another DBMS or installation type produces no DDL; a null tag applies
        // to all of them.
        if (dbmsTag != null && !dbmsTag.equalsIgnoreCase(dbms)) return "";
        if (m_installationType != null && !m_installationType.equalsIgnoreCase(installationType)) return "";

        String tableNameToCreate = null;
        // An explicit tableName takes precedence over the mother table's own name.
        if (tableName != null) {
            tableNameToCreate = tableName;
        }
        else {
            tableNameToCreate = motherTable.getName();
        }
        // With a newline delimiter, two-space indentation and the single pair A_ID to ID, the
        // result is "ALTER TABLE T ADD CONSTRAINT FK_ABCD_EFGH_01", a newline, "  FOREIGN KEY
        // (A_ID)", a newline and "  REFERENCES PS_EFGH_X (ID) ON DELETE CASCADE".
        StringBuffer alterTableStrBuf = new StringBuffer()
        .append("ALTER TABLE " + tableNameToCreate + " ADD CONSTRAINT " + getName() + delimiter)
        .append(indentation)
        .append(" FOREIGN KEY (");

        int currentColumn;
        // Both loops iterate columns in the same order, so the nth referencing column lines up
        // with the nth referenced column.
        for (currentColumn = 0; currentColumn < columns.size(); currentColumn++) {
            if (currentColumn > 0) alterTableStrBuf.append(",");
            alterTableStrBuf.append(columns.get(currentColumn).getReferencing());
        }
        alterTableStrBuf.append(")");
        alterTableStrBuf.append(delimiter);
        alterTableStrBuf.append(indentation);
        alterTableStrBuf.append(" REFERENCES " + refTable + " (");
        for (currentColumn = 0; currentColumn < columns.size(); currentColumn++) {
            if (currentColumn > 0) alterTableStrBuf.append(",");
            alterTableStrBuf.append(columns.get(currentColumn).getReferenced());
        }
        alterTableStrBuf.append(")" + getDBMSSpecificOnDelete(dbms,version));
        alterTableStrBuf.append(getDBMSSpecificOnUpdate(dbms,version));

        // The end-of-statement indicator is appended only for script output.
        if(inScript) {
            alterTableStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms,version));
        }

        return alterTableStrBuf.toString();
    }

    public String getDBMSSpecificDropDDL(String dbms, String version, String delimiter, String indentation,
                                     boolean inScript, String installationType, String tabName) {

        if (dbmsTag != null && !dbmsTag.equalsIgnoreCase(dbms)) return "";
        if (m_installationType != null && !m_installationType.equalsIgnoreCase(installationType)) return "";

        // The table comes from the tabName argument; the mother table is not consulted here.
        StringBuffer alterTableStrBuf = new StringBuffer()
            .append("ALTER TABLE " + tabName  + " DROP CONSTRAINT " + getName() + delimiter);

        // In a script, another delimiter follows the terminator, unlike in the add statement.
        if(inScript) {
            alterTableStrBuf.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms,version));
            alterTableStrBuf.append(delimiter);
        }

        return alterTableStrBuf.toString();
    }

    public String getOldName() {
        return oldName;
    }

    public Table getMotherTable() {
        return motherTable;
    }
}
