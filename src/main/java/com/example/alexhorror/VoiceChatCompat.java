package com.example.alexhorror;

import net.minecraftforge.fml.ModList;

public final class VoiceChatCompat 
{
    // Постоянная с ID модуля Voice Chat для проверки, установлен ли он
    public static final String VOICECHAT_MOD_ID = "voicechat";

    private VoiceChatCompat() 
    {
        // Приватный конструктор для предотвращения создания экземпляров класса
    }

    // Статический метод для проверки, установлен ли Voice Chat
    // Возвращает true, если Voice Chat загружен, и false в противном случае
    public static boolean isVoiceChatInstalled() 
    {
        // Проверяем список загруженных модов через Forge API
        return ModList.get().isLoaded(VOICECHAT_MOD_ID);
    }
}
