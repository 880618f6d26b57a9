/*
 * Collection helpers that copy varargs arrays into mutable ArrayLists.
 */
package cn.talretia.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 集合工具
 */
public class CollectionUtilPlus {

    public static class Array {
        @SafeVarargs
        public static <T> List<T> asList(T... items) {
            List<T> list = new ArrayList<>(items.length);
            Collections.addAll(list, items);
            return list;
        }

        /**
         * 合并多个数组，null数组跳过
         */
        @SafeVarargs
        public static <T> List<T> mergeAll(T[]... arrays) {
            // Array order and null elements are kept; mergeAll({a}, null, {b, c}) gives [a, b, c].
            List<T> list = new ArrayList<>();
            for (T[] array : arrays) {
                if (array != null) {
                    Collections.addAll(list, array);
                }
            }
            return list;
        }
    }
}
