// Stand-in for LaunchWrapper's net.minecraft.launchwrapper.IClassTransformer: rewrites a class's bytes
// before it is defined.
package net.minecraft.launchwrapper;

public interface IClassTransformer {
    byte[] transform(String name, String transformedName, byte[] bytes);
}
