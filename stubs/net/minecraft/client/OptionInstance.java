// Stand-in for Minecraft's net.minecraft.client.OptionInstance: one client option value; a change is printed, as the options screen would show it.
package net.minecraft.client;

import java.util.Objects;

import standin.HostLog;

public class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T initial) {
        this.key = key;
        this.value = initial;
    }

    public T m_231551_() {
        return this.value;
    }

    public void m_231514_(T value) {
        if (!Objects.equals(this.value, value)) {
            HostLog.print("option", this.key + "=" + value);
        }
        this.value = value;
    }

    @Override
    public String toString() {
        return this.key + "=" + this.value;
    }
}
