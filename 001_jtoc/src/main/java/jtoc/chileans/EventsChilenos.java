/*
 * Callback that tells a listener a name lookup succeeded.
 */
package jtoc.chileans;

public interface EventsChilenos {
    void nameFound();
}
