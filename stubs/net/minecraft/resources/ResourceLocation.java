// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation: a validated namespace:path id.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.ResourceLocationException;

public class ResourceLocation implements Comparable<ResourceLocation> {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    // CODEC: a string "namespace:path"
    public static final Codec<ResourceLocation> f_135803_ = Codec.STRING.comapFlatMap(ResourceLocation::read, ResourceLocation::toString);

    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace == null || namespace.isEmpty() ? DEFAULT_NAMESPACE : namespace;
        this.path = path;
        if (!isValidNamespace(this.namespace)) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + this.namespace + ":" + path);
        }
        if (path == null || !isValidPath(path)) {
            throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + this.namespace + ":" + path);
        }
    }

    public ResourceLocation(String id) {
        this(split(id)[0], split(id)[1]);
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation(DEFAULT_NAMESPACE, path);
    }

    // tryParse: null when malformed
    public static ResourceLocation m_135820_(String id) {
        try {
            return new ResourceLocation(id);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    private static DataResult<ResourceLocation> read(String id) {
        try {
            return DataResult.success(new ResourceLocation(id));
        } catch (ResourceLocationException e) {
            return DataResult.error(() -> "Not a valid resource location: " + id + " " + e.getMessage());
        }
    }

    private static String[] split(String id) {
        int colon = id.indexOf(':');
        if (colon < 0) {
            return new String[] {DEFAULT_NAMESPACE, id};
        }
        return new String[] {colon == 0 ? DEFAULT_NAMESPACE : id.substring(0, colon), id.substring(colon + 1)};
    }

    private static boolean isValidNamespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidPath(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }

    // getNamespace
    public String m_135827_() {
        return namespace;
    }

    // getPath
    public String m_135815_() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation other && other.namespace.equals(namespace) && other.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int c = path.compareTo(other.path);
        return c != 0 ? c : namespace.compareTo(other.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }
}
