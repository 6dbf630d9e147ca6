/*
 * Builds a query definition whose origin is an automatic query with one result column, orders.id,
 * and no where condition. It creates an in-memory H2 table holding two rows and checks that the
 * deleter prepares a statement and reports two rows deleted.
 */
package com.zenvavio.transformer.dad;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenvavio.transformer.dad.simpletypes.Literal;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class SqlDeleterTest {

   @Test
   void deleteWithoutWhereConditionPreparesAndRuns() throws Exception {
      SqlColumnSpec spec = new SqlColumnSpec();
      spec.setQualifiedColumnName(new Literal("orders.id"), null);
      SqlAutoResultColumn column = new SqlAutoResultColumn();
      column.setColumnSpec(spec, null);
      SqlAutoQuery auto = new SqlAutoQuery();
      auto.addSqlAutoResultColumn(column, null);
      SqlOrigin origin = new SqlOrigin();
      origin.setSqlAutoQuery(auto, null);
      SqlQueryDefinition query = new SqlQueryDefinition();
      query.setSqlOrigin(origin, null);

      // A named in-memory H2 database lasts while this connection is open, so the table exists
      // only for this test.
      try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:sqldeleter")) {
         try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE orders (id INT)");
            st.execute("INSERT INTO orders VALUES (1), (2)");
         }
         SqlDeleter deleter = new SqlDeleter(query);
         try (PreparedStatement ps = deleter.getPreparedStatement(conn)) {
            // The count of 2 equals the rows inserted above, so a delete with no where condition
            // removes every row of the table.
            assertEquals(2, deleter.execute(ps));
         }
      }
   }
}
