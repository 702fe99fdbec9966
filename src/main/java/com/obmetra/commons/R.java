package com.obmetra.commons;

public final class R
{
    public static final class id
    {
        public static final int input;
        public static final int inputButton;
        public static final int inputLayout;
        public static final int last_exports_label;
        public static final int password;
        public static final int question;
        
        static
        {
            input = 2131296546;
            inputButton = 2131296547;
            inputLayout = 2131296545;
            last_exports_label = 2131296548;
            password = 2131296359;
            question = 2131296544;
        }
    }
    
    public static final class layout
    {
        public static final int question_dialog;
        
        static {
            question_dialog = 2130903073;
        }
    }
}
