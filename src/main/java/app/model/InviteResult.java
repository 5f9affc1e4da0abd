/*
 * Holds a single int invite id and nothing else.
 */
package app.model;

public class InviteResult {
    public int inviteId;
}
