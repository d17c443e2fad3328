// Stand-in for the host platform (kd.bos): event args after the source query is built (the push adds nothing to it).
package kd.bos.entity.botp.plugin.args;

public class AfterBuildQueryParemeterEventArgs {
}
