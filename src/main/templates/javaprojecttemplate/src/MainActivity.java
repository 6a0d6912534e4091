/*
 * Console template printing one greeting; its percent-marked placeholders must be replaced before
 * it compiles.
 */
package %package%;

public class %activityname% {

	public static void main(String[] args) {
		System.out.println("Hello, World!");
	}
}
