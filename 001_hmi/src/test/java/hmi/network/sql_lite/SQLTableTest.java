/*
 * Tests the SQL dialect of MibConnection over in-memory MIB tables. It covers the parser and the
 * statement objects it yields, the SELECT forms (joins, ordering, union, derived tables, pivot,
 * aggregates, subqueries), inserts, updates and deletes, metadata, and the errors for bad
 * statements. Before each test VacmTables builds a fresh connection with the four VACM tables
 * already filled, so changes made by one test are not seen by the next. Most checks compare the
 * display text that rows builds from a result, and the other test classes in the package reuse
 * that helper.
 */
package hmi.network.sql_lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.network.base.asn1.ASN1Null;
import hmi.network.base.asn1.Counter64;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.mib.Mib;
import hmi.network.mib.MibLoader;
import hmi.network.mib.MibXmlResource;
import hmi.network.mib.ObjectName;
import hmi.network.mib.constants.SNMPv2_TC.RowStatus;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;

import java.io.StringReader;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The SQL dialect over in-memory tables (SQLTableDataProvider): parsing, SELECT forms, DML, error paths.
 */
class SQLTableTest {

    /**
     * The table that most statements here are built around.
     */
    private static final String GROUPS = "vacmSecurityToGroupEntry";

    private MibConnection connection;
    private MibStatement statement;

    @BeforeEach
    void setUp() throws Exception {
        // A fresh connection per test, since several tests change the tables.
        connection = VacmTables.connect();
        statement = connection.createStatement();
    }

    @Test
    void parsesEachStatementForm() throws Exception {
        // compute returns the four statements in the order written. The table name can carry its
        // module with underscores or come in brackets with ::, and the trailing -- comment runs to
        // the line end.
        List<Statement> l = connection.getSQLProcessor().compute(
                "select a.vacmAccessReadViewName from vacmAccessEntry a natural join " + GROUPS + " order by vacmAccessReadViewName desc;"
                + "update SNMP_VIEW_BASED_ACM_MIB." + GROUPS + " set vacmGroupName = \"x\" write active all where vacmSecurityModel = 2;"
                + "insert into " + GROUPS + " inactive (vacmSecurityModel, vacmSecurityName, vacmGroupName) values (3, E\"u\\x21\", \"g\");"
                + "delete from [SNMP-VIEW-BASED-ACM-MIB::" + GROUPS + "] where vacmSecurityModel = 3 -- gone\n");
        assertEquals(4, l.size());
        assertInstanceOf(SelectStmt.class, l.get(0));
        UpdateStmt update = (UpdateStmt) l.get(1);
        // The quoted literal of the set clause is parsed into an OctetString, and that is the
        // value isValueUpdated is matched against.
        assertTrue(update.isValueUpdated("vacmGroupName", OctetString.valueOf("x")));
        // The copy constructor yields a statement whose text form equals the original's.
        assertEquals(update.toString(), new UpdateStmt(update).toString());
        InsertIntoStmt insert = (InsertIntoStmt) l.get(2);
        // The inactive keyword makes the insert ask for createAndWait instead of createAndGo.
        assertEquals(RowStatus.CREATE_AND_WAIT.getValue(), insert.getRowStatusValue());
        // The E-prefixed string has its hex escape resolved, so the second value becomes u!.
        assertEquals(OctetString.valueOf("u!"), insert.getValues()[1].getValue());
        // The bracketed name keeps module and table apart with ::, and toString gives it back in
        // that form.
        assertEquals("SNMP-VIEW-BASED-ACM-MIB::" + GROUPS, ((DeleteFromStmt) l.get(3)).getTableName().toString());

        // Parameter 1 replaces the ? with the given text, here a quoted string, so the bound value
        // is parsed like a literal written in its place.
        DMLStmt bound = SQLUtils.buildUpdateStatement(connection,
                "update " + GROUPS + " set vacmGroupName = ? where vacmSecurityModel = 2", Collections.singletonMap(1, "\"bound\""));
        assertTrue(((UpdateStmt) bound).isValueUpdated("vacmGroupName", OctetString.valueOf("bound")));

        // ReInit restarts the static parser on new input; the token kind shows the dotted number
        // is read as one object identifier.
        SQLParser.ReInit(new StringReader("1.3.6.1.4.1.248 "));
        Token oid = SQLParser.getNextToken();
        assertEquals(SQLParserConstants.OBJECT_IDENTIFIER, oid.kind);
        assertEquals("1.3.6.1.4.1.248", oid.image);
    }

    @Test
    void selectsWithJoinsAndOrder() throws Exception {
        NavigableResultSet rs = statement.executeQuery("select g.vacmSecurityName, a.vacmAccessWriteViewName from " + GROUPS
                + " g left join vacmAccessEntry a on g.vacmGroupName = a.vacmGroupName order by vacmSecurityName");
        // A left join keeps every group row. nobody, whose group none has no access row, shows
        // Null; public's group ro has an empty write view, shown as nothing after the blank.
        assertEquals("idle system|nobody Null|private system|public ", rows(rs));

        rs = statement.executeQuery("select g.vacmSecurityName from " + GROUPS
                + " g inner join vacmAccessEntry a on g.vacmGroupName = a.vacmGroupName where a.vacmAccessWriteViewName = \"system\""
                + " and vacmSecurityModel = 2"
                + " order by vacmSecurityName desc");
        // Only the rw group has the write view system, and its model 2 members are idle and
        // private; descending order puts private first. idle is inactive but still a row of the
        // table.
        assertEquals("private|idle", rows(rs));
        // Reading the entry list through rows leaves the cursor before the first row, so next
        // stands on private, row 1.
        assertTrue(rs.next());
        assertEquals("private", rs.getObject("vacmSecurityName", String.class));
        assertEquals(1, rs.getRow());

        // rows without a matching row sort by the next column
        assertEquals("idle system|private system|nobody Null|public Null", rows(statement.executeQuery("select g.vacmSecurityName,"
                + " a.vacmAccessWriteViewName from " + GROUPS + " g left join vacmAccessEntry a on g.vacmGroupName = a.vacmGroupName"
                + " and a.vacmAccessWriteViewName = \"system\" order by vacmAccessWriteViewName desc, vacmSecurityName")));

        // the text of a statement runs as the statement
        SelectStmt union = connection.getSQLProcessor().computeSingle("select g.vacmSecurityName from " + GROUPS
                + " g inner join vacmAccessEntry a on g.vacmGroupName = a.vacmGroupName where vacmSecurityModel = 2"
                + " union select vacmSecurityName from " + GROUPS + " where vacmSecurityModel = 3", SelectStmt.class);
        // toString renders the parsed union back as SQL, and running that text gives the three
        // model 2 members with an access row, then nobody, the one member of model 3.
        assertEquals("idle|public|private|nobody", rows(statement.executeQuery(union.toString())));

        // a Counter64 above the signed 64 bit range orders and compares as the unsigned number it is
        Mib mib = MibLoader.load("IF-MIB");
        // An in-memory ifXEntry table indexed by ifIndex: row 1 holds 2^64-1, the largest unsigned
        // 64 bit value, and row 2 holds 5.
        MibTable counters = new MibTable(mib, new ObjectName("IF-MIB::ifXEntry"));
        counters.addEntry(Integer32.valueOf(1)).setValue("ifHCInOctets", Counter64.valueOf("18446744073709551615"));
        counters.addEntry(Integer32.valueOf(2)).setValue("ifHCInOctets", Counter64.valueOf(5));
        MibStatement counterStatement = MibConnection.createTableConnection(mib, new MibXmlResource(null), List.of(counters))
                .createStatement();
        // Ascending order puts 5 first; read as a signed long, 2^64-1 would be -1 and sort before
        // it.
        assertEquals("2 5|1 18446744073709551615",
                rows(counterStatement.executeQuery("select ifIndex, ifHCInOctets from ifXEntry order by ifHCInOctets")));
        // Only row 1 is greater than 5.
        assertEquals("1", rows(counterStatement.executeQuery("select ifIndex from ifXEntry where ifHCInOctets > 5")));
    }

    @Test
    void selectsUnionDerivedTablePivotAndAggregates() throws Exception {
        // union all keeps duplicates: the four rows plus nobody again make five, while the union
        // below drops the repeated row and leaves four.
        assertEquals(5, statement.executeQuery("select * from " + GROUPS + " union all select * from " + GROUPS
                + " where vacmSecurityModel = 3").getEntryList().size());
        assertEquals(4, statement.executeQuery("select * from " + GROUPS + " union select * from " + GROUPS
                + " where vacmSecurityModel = 3").getEntryList().size());
        // The union lists public, from the ro group, before nobody.
        assertEquals("public|nobody", rows(statement.executeQuery("select vacmSecurityName from " + GROUPS
                + " where vacmGroupName = \"ro\" union select vacmSecurityName from " + GROUPS + " where vacmSecurityModel = 3")));

        // The alias d names the derived table, and the outer where filters its column; of the
        // three model 2 members only idle is dropped.
        assertEquals("public|private", rows(statement.executeQuery("select d.vacmSecurityName from (select vacmSecurityName from "
                + GROUPS + " where vacmSecurityModel = 2) d where vacmSecurityName <> \"idle\"")));
        assertEquals("nobody", statement.executeQuery("select * from (select * from " + GROUPS + " where vacmSecurityModel = 3) d")
                .getFirstEntry().getObject("vacmSecurityName", String.class));

        // pivot turns the inner rows into columns of one row, named after the first column and its
        // value, such as vacmSecurityName.public, each holding the second column's value, ro.
        NavigableResultSet pivot = statement.executeQuery("select * from pivot(select vacmSecurityName, vacmGroupName from " + GROUPS
                + " where vacmSecurityModel = 2)");
        assertEquals(OctetString.valueOf("ro"), pivot.getFirstEntry().getValue("vacmSecurityName.public", null));
        // A second select adds its columns to the same pivot row; as the group none has no access
        // row, its column holds the ASN.1 Null.
        pivot = statement.executeQuery("select * from pivot(select vacmSecurityName, vacmGroupName from " + GROUPS
                + " where vacmSecurityModel = 2, select vacmAccessReadViewName from vacmAccessEntry where vacmGroupName = \"none\")");
        assertEquals(ASN1Null.INSTANCE, pivot.getFirstEntry().getValue("vacmAccessReadViewName", null));

        // count(*) over the two members of rw, private and idle, read under the alias n.
        assertEquals(2, statement.executeQuery("select count(*) as n from " + GROUPS + " where vacmGroupName = \"rw\"")
                .getFirstEntry().getObject("n"));
        // stringAgg joins the names with the separator in row order and yields one OctetString.
        assertEquals(OctetString.valueOf("idle,public,private,nobody"), statement.executeQuery(
                "select stringAgg(vacmSecurityName, \",\") from " + GROUPS).getFirstEntry().getValue(1));
        // Selecting vacmGroupName beside the aggregate does not split the rows by group: the
        // joined names are the same as above.
        assertEquals(OctetString.valueOf("idle,public,private,nobody"), statement.executeQuery(
                "select vacmGroupName, stringAgg(vacmSecurityName, \",\") from " + GROUPS).getFirstEntry().getValue(1));
        // The subquery in the select list counts the access rows with write view system (one, of
        // rw) and adds that count to each outer row.
        NavigableResultSet sub = statement.executeQuery("select vacmSecurityName, (select count(*) as n from vacmAccessEntry"
                + " where vacmAccessWriteViewName = \"system\") from " + GROUPS + " where vacmSecurityModel = 3");
        assertEquals("nobody 1", rows(sub));
    }

    @Test
    void insertsUpdatesAndDeletes() throws Exception {
        // The update changes private and idle, the model 2 members other than public, and returns
        // 2.
        assertEquals(2, statement.execute("update " + GROUPS + " set vacmGroupName = \"ro\" where vacmSecurityModel = 2"
                + " and vacmSecurityName <> \"public\""));
        // Removes nobody, the one row of model 3.
        assertEquals(1, statement.execute("delete from " + GROUPS + " where vacmSecurityModel = 3"));
        // the columns in another order than the table's index
        assertEquals(1, statement.execute("insert into " + GROUPS + " (vacmSecurityName, vacmSecurityModel, vacmGroupName)"
                + " values (\"admin\", 3, \"rw\")"));
        // admin lands by its index (3, admin) after the model 2 rows, whatever the column order of
        // the insert.
        assertEquals("idle ro|public ro|private ro|admin rw",
                rows(statement.executeQuery("select vacmSecurityName, vacmGroupName from " + GROUPS)));
        // The plain insert stores createAndGo as the row's status.
        assertEquals(RowStatus.CREATE_AND_GO.getValue(), statement.executeQuery("select vacmSecurityToGroupStatus from " + GROUPS
                + " where vacmSecurityName = \"admin\"").getFirstEntry().getObject("vacmSecurityToGroupStatus"));
    }

    @Test
    void insertTellsWhetherTheNewRowIsActive() throws Exception {
        Mib mib = MibLoader.load("SNMP-VIEW-BASED-ACM-MIB");
        // A provider over one empty table, built directly so the handler can be set before any
        // statement runs.
        SQLTableDataProvider provider = new SQLTableDataProvider(new MibTable(mib, new ObjectName("SNMP-VIEW-BASED-ACM-MIB::" + GROUPS)));
        List<String> calls = new ArrayList<>();
        // Records which of its two methods each insert calls.
        provider.setOnNewEntryHandler(new SQLTableDataProvider.OnNewEntryHandler() {
            @Override
            public void newInactiveEntry(SQLTableDataProvider model, MibTableEntry entry) {
                calls.add("inactive");
            }

            @Override
            public void newActiveEntry(SQLTableDataProvider model, MibTableEntry entry) {
                calls.add("active");
            }
        });
        // Two inserts in one execute: the first, without a keyword, is reported as active, the
        // second, marked inactive, as inactive, in statement order.
        new MibConnection(provider, mib, new MibXmlResource(null)).createStatement().execute(
                "insert into " + GROUPS + " (vacmSecurityModel, vacmSecurityName, vacmGroupName) values (3, \"a\", \"g\");"
                + "insert into " + GROUPS + " inactive (vacmSecurityModel, vacmSecurityName, vacmGroupName) values (3, \"b\", \"g\")");
        assertEquals(Arrays.asList("active", "inactive"), calls);
    }

    @Test
    void copiesTablesAndDescribesColumns() throws Exception {
        // queryToMibTables copies the named table out of the connection into MibTable objects; the
        // first holds the four group rows.
        List<MibTable> tables = SQLUtils.queryToMibTables(connection, new ObjectName("SNMP-VIEW-BASED-ACM-MIB::" + GROUPS));
        assertEquals(4, tables.get(0).getEntryList().size());
        // getMetaData describes the columns of a query without running it here: the name column
        // maps to VARCHAR, the RowStatus column to INTEGER, and the status column counts as
        // writable.
        ResultMetaData md = statement.getMetaData("select vacmSecurityName, vacmSecurityToGroupStatus from " + GROUPS);
        assertEquals(Types.VARCHAR, md.getColumnType(1));
        assertEquals(Types.INTEGER, md.getColumnType(2));
        assertTrue(md.isWritable("vacmSecurityToGroupStatus"));
    }

    @Test
    void refusesBadStatements() {
        // An empty select list, an unknown table and a full outer join each fail as syntax errors.
        assertThrows(SQLSyntaxErrorException.class, () -> statement.executeQuery("select from " + GROUPS));
        assertThrows(SQLSyntaxErrorException.class, () -> statement.executeQuery("select * from noSuchEntry"));
        assertThrows(SQLSyntaxErrorException.class, () -> statement.executeQuery("select g.vacmSecurityName from " + GROUPS
                + " g full outer join vacmAccessEntry a on g.vacmGroupName = a.vacmGroupName"));
        // Errors found after parsing carry a vendor code: an unknown column, or a column both
        // joined tables have, named without an alias.
        assertVendorCode(VendorCodeError.Error.COLUMN_CANNOT_BE_RESOLVED, "select noSuchColumn from " + GROUPS);
        assertVendorCode(VendorCodeError.Error.AMBIGOUS_COLUMN, "select vacmGroupName from " + GROUPS
                + " g inner join vacmAccessEntry a on g.vacmGroupName = a.vacmGroupName");
        // computeSingle fails when the statement is not of the class asked for, here a select
        // asked for as an update.
        assertThrows(RuntimeException.class, () -> connection.getSQLProcessor().computeSingle("select * from " + GROUPS, UpdateStmt.class));
        // An insert must give every index column; vacmSecurityModel is left out here.
        assertVendorCode(VendorCodeError.Error.MISSING_INDEX_VARS, "insert into " + GROUPS
                + " (vacmSecurityName, vacmGroupName) values (\"x\", \"y\")");
    }

    /**
     * Runs the statement and compares the SQLException's error code with the expected error's
     * code, printing the exception on a mismatch.
     */
    private void assertVendorCode(VendorCodeError.Error error, String sql) {
        SQLException e = assertThrows(SQLException.class, () -> statement.execute(sql));
        assertEquals(error.getCode(), e.getErrorCode(), e.toString());
    }

    /** The rows in display format, columns separated by a blank, rows by "|". */
    static String rows(NavigableResultSet rs) {
        List<String> rows = new ArrayList<>();
        for (NavigableResultSet.Entry entry : rs.getEntryList()) {
            // toString(true) gives the display form, in which a missing value shows as Null and an
            // empty string as nothing.
            rows.add(entry.toString(true));
        }
        // An empty result joins to the empty string.
        return String.join("|", rows);
    }
}
