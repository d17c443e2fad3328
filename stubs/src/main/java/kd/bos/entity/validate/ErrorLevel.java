// Stand-in for the host platform (kd.bos): the level of an operation or validation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
