/*
 * Lists the help entries, each with a numeric id and Russian question and answer text.
 * AnswerFragment compares the Int from its arguments with getId() to decide which layout and
 * string resources to show. Only the id is readable from outside the enum, because question and
 * answer are private and have no getter here.
 */
package com.syvarix.syvarix.ui.fragment.help

import java.util.ArrayList

/**
 * Ids run from 0 to 9 in declaration order and are unique. Changing one changes which screen
 * AnswerFragment shows for a given bundle value.
 */
enum class FAQItems(private val id: Int, question: String, answer: String) {
    CANT_SEND(
        0,
        "Не отправляются СМС-Визитки",
        "1) На телефоне с 2-мя симкартами стоит назначить одну из симкарт для отправки СМС по умолчанию и поставить ее в первый слот.\n" +
                "\n" +
                "2) Если приложение перестает работать в фоне, добавьте его в исключение в настройках батареи и энергосбережения (отключите оптимизацию приложения).\n" +
                "\n" +
                "3) На некоторых устройствах необходимо переключить режим энергосбережения на \"Производительность\".\n" +
                "\n" +
                "4) В настройках - Отправка контактам - Выберите нужный вам режим отправки"
    ),
    TEST_PERIOD_EXPIRED(
        1,
        "Что произойдет после окончания тестового периода",
        "    С 15 дня приложение так же будет работать, но с ограниченными возможностями. К шаблонам будет добавляться подпись \"СМС визитка\"."
    ),
    ACCEPT_DECLINE_SMS(
        2,
        "Как отменить или подтвердить отправку СМС-визитки",
        "    После звонка откройте верхнюю шторку уведомлений, проведя пальцем по экрану сверху вниз и увидите уведомление с предложением отменить или подтвердить отправку. \n"
    ),
    DONT_SEND_TO_CURR_NUMB(
        3,
        "Не хочу отправлять СМС-визитки на определенные номера",
        "    После звонка откройте верхнюю шторку, проведя пальцем по экрану сверху вниз и увидите уведомление о попытке отправке СМС-визитки.\n" +
                "\n" +
                "    Нажмите на кнопку \"Исключить\".\n" +
                "\n" +
                "    Если уведомление есть, а кнопки отсутствуют, то оттените само уведомление вниз кнопки будут отображены.\n" +
                "\n" +
                "    Либо в ручную добавьте номер в исключения в настройках приложения из журнала звонков или написать в ручную."
    ),
    PURCHASE_APP(
        4,
        "Как купить приложение",
        "    Необходимо перейти через меню в пункт Премиум и кликнуть на желаемую подписку и совершить оплату."
    ),
    /**
     * These five entries have empty answers. AnswerFragment gives each of them a dedicated layout
     * instead of the shared question-and-answer view.
     */
    XIAOMI(5, "Если у вас модель Xiaomi", ""),
    HONOR(6, "Если у вас модель Honor/Huawei", ""),
    ASUS(7, "Если у вас модель ASUS", ""),
    SAMSUNG(8, "Если у вас модель SAMSUNG", ""),
    IF_SMS_PERMISSION(9, "Если не включается разрешение на отправку SMS", "");

    /**
     * These are declared without initializers, so the init block below must assign both from the
     * constructor parameters, which are not properties themselves.
     */
    private val question: String
    private val answer: String
    fun getId(): Int {
        return id
    }

    companion object {
        init {
            val questions: MutableList<String> = ArrayList()
            val answers: MutableList<String> = ArrayList()
        }
    }

    init {
        this.question = question
        this.answer = answer
    }
}
