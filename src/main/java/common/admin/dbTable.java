package common.admin;

/**
 * A table of the project's schema, named for the work that follows on it.
 */
public class dbTable {

   final String name;
   final dbObject cur;

   public dbTable(String name, dbObject cur) {
      this.name = name;
      this.cur = cur;
   }
}
