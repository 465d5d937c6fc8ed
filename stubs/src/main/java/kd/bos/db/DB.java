// Stand-in for the host platform's database facade: global ids from the store's one id counter.
package kd.bos.db;

import standin.Store;

public class DB {
    public static long[] genGlobalLongIds(int count) {
        return Store.newIds(count);
    }
}
