// Stand-in for the host platform (kd.bos): the rows of a query, read once.
package kd.bos.algo;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final DynamicObjectCollection rows;
    private int pos;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        return new Row(rows.get(pos++));
    }

    /** True when no row is left to read. */
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /** The query's rows (host use). */
    public DynamicObjectCollection rows() {
        return rows;
    }

    @Override
    public void close() {
        pos = rows.size();
    }
}
