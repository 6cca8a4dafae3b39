// Stand-in for the platform's merge types of a mapped field when converted rows merge.
package kd.bos.entity.botp;

public enum FieldSumType {
    None, Sum, Max, Min
}
