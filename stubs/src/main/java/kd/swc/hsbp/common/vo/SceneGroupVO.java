// Stand-in for the payroll base library's payroll scene group, read from a scene's groupcontent.
package kd.swc.hsbp.common.vo;

public class SceneGroupVO {
}
